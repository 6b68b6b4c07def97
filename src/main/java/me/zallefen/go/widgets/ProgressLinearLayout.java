/*
 * Switches a LinearLayout between one lazily created ProgressBar and its other children.
 * showProgress adds the bar once at index 0, and both public methods then hide every child except
 * the chosen kind.
 */
package me.zallefen.go.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A LinearLayout that shows either a spinner or its own children.
 */
public class ProgressLinearLayout extends LinearLayout {
    private ProgressBar progressBar;

    public ProgressLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showProgress() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            addView(progressBar, 0);
        }
        showOnly(true);
    }

    public void showContent() {
        showOnly(false);
    }

    private void showOnly(boolean progress) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child is shown when "is the progress bar" matches the requested mode. Before the
            // first showProgress, progressBar is null, so showContent shows every child.
            child.setVisibility((child == progressBar) == progress ? View.VISIBLE : View.GONE);
        }
    }
}

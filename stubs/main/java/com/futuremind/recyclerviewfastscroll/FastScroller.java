// Stand-in for RecyclerViewFastScroll (not served by any registry here): dragging along it scrolls the list and shows the section title.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Maps the touch height to an adapter position (a touch at 150 on a 300-pixel view over 10 items
 * gives 5), scrolls there and shows the section title as plain text; this stub draws no handle.
 */
public class FastScroller extends LinearLayout {
    private RecyclerView recyclerView;
    private final TextView bubble;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubble = new TextView(context);
        bubble.setVisibility(INVISIBLE);
        addView(bubble);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        int count = recyclerView.getAdapter().getItemCount();
        float proportion = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
        int position = Math.min(count - 1, (int) (proportion * count));
        if (position < 0) {
            return true;
        }
        recyclerView.scrollToPosition(position);
        if (recyclerView.getAdapter() instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) recyclerView.getAdapter()).getSectionTitle(position));
            bubble.setVisibility(VISIBLE);
        }
        return true;
    }
}

/*
 * Shows the activity_feedback_finish layout under the Feedback title with an up arrow, and sets up
 * no listeners, data or menu.
 */
package me.zallefen.go.ui;

import android.os.Bundle;

import me.zallefen.go.R;
import me.zallefen.go.ui.base.BaseActivity;

/**
 * The thank-you page opened once the server has taken the feedback.
 */
public class FeedbackFinishActivity extends BaseActivity {

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The check skips the title setup when the theme provides no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.feedback);
        }
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback_finish;
    }

    @Override
    protected int getMenuId() {
        return 0;
    }
}

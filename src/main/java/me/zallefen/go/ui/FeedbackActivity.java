/*
 * Collects feedback text and an email address, validates them, and submits them through the
 * ServerManager singleton together with the tail of the local log. The activity registers itself
 * as a server listener in initData and unregisters in onDestroy. The submission result arrives in
 * onEvent, which posts its UI work through the Handler to close the loading dialog and then either
 * show an error or open the finish page.
 */
package me.zallefen.go.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import me.zallefen.go.R;
import me.zallefen.go.server.ServerManager;
import me.zallefen.go.server.ServerListener;
import me.zallefen.go.ui.base.BaseActivity;
import me.zallefen.go.util.FileLogger;
import me.zallefen.go.util.FormatUtil;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, ServerListener {
    protected Dialog loadingDialog;
    protected EditText contentInput;
    protected EditText emailInput;
    protected Handler handler;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.feedback);
        }
        findViewById(R.id.feedback_submit).setOnClickListener(this);
        contentInput = findViewById(R.id.feedback_content);
        emailInput = findViewById(R.id.feedback_email);
        // A no-argument Handler binds to the looper of the thread that runs initViews; onEvent
        // posts its dialog and navigation work here.
        handler = new Handler();
    }

    @Override
    protected void initData() {
        ServerManager.peekInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServerManager.peekInstance().removeListener(this);
    }

    @Override
    public boolean accepts(int reqCode, int callerTag) {
        if (callerTag == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onEvent(int reqCode, int resCode, Bundle data) {
        // Only request code 3 is handled. A resCode of -1 shows the network error, and any other
        // value counts as success.
        if (reqCode == 3) {
            if (resCode == -1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        Toast.makeText(FeedbackActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        openFinishPage();
                        // The feedback screen is closed after the finish page is started, so going
                        // back does not return to the form.
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Works when the dialog is null or already hidden, and it clears the field so that a later
     * call does nothing.
     */
    protected void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    protected void openFinishPage() {
        Intent intent = new Intent();
        intent.setClass(FeedbackActivity.this, FeedbackFinishActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feedback_submit: {
                String content = contentInput.getText().toString();
                String email = emailInput.getText().toString();
                // An empty body is rejected before the email is checked, so a single tap shows at
                // most one validation toast.
                if (content == null || content.length() == 0) {
                    contentInput.requestFocus();
                    Toast.makeText(this, getString(R.string.feedback_content_empty), Toast.LENGTH_SHORT).show();
                } else if (!FormatUtil.isValidEmail(email)) {
                    emailInput.requestFocus();
                    Toast.makeText(this, getString(R.string.feedback_email_invalid), Toast.LENGTH_SHORT).show();
                } else {
                    // At most 200 * 1024 = 204800 bytes are taken from the end of the log and
                    // attached.
                    byte[] log = FileLogger.readTail(FeedbackActivity.this, 200 * 1024);
                    // A false return means the request was not sent. The loading dialog is shown
                    // only when it was sent, and onEvent dismisses it later.
                    boolean result = ServerManager.peekInstance().sendFeedback(content, email, log);
                    if (!result) {
                        Toast.makeText(FeedbackActivity.this, getString(R.string.something_error), Toast.LENGTH_SHORT).show();
                    } else {
                        loadingDialog = DialogHelper.showDialog(this, R.layout.dlg_loading);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected int getMenuId() {
        return 0;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initListeners() {

    }
}

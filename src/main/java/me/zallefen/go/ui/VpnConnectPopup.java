/*
 * Shows a centred popup with the VPN connect progress as a percentage while it is registered as a
 * LocalVpnService listener. startConnect registers the popup and shows it, and touches outside do
 * not close it. onVpnStarted, or a progress of 100, unregisters it and dismisses it half a second
 * later. The status, info, warning and error callbacks do nothing, so nothing here dismisses the
 * popup on an error.
 */
package me.zallefen.go.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import me.zallefen.go.R;
import me.zallefen.go.core.LocalVpnService;

import razerdp.basepopup.BasePopupWindow;

public class VpnConnectPopup extends BasePopupWindow implements LocalVpnService.VpnListener {

    private Activity activity;
    private TextView progressText;

    public VpnConnectPopup(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateContentView() {
        View view = createPopupById(R.layout.popup_connect);

        progressText = view.findViewById(R.id.progress_txt);
        return view;
    }

    public void startConnect() {
        setPopupGravity(Gravity.CENTER);
        setAllowDismissWhenTouchOutside(false);
        LocalVpnService.addVpnListener(this);
        showPopupWindow();
    }

    private void finishConnect() {
        // Unregistering before the delayed dismiss stops later progress callbacks from reaching
        // this popup.
        LocalVpnService.removeVpnListener(this);
        // The 500 ms delay keeps the final percentage visible briefly before the popup closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);

    }

    @Override
    public void onVpnStarted() {
        finishConnect();
    }

    @Override
    public void onProgress(int progress) {
        // For example, progress 42 shows "42%"; only exactly 100 ends the connect step.
        progressText.setText(progress + "%");
        if (progress == 100) {
            finishConnect();
        }
    }

    @Override
    public void onStatus(int status, int linkSpeed) {
    }

    @Override
    public void onInfo(String infoString) {
    }

    @Override
    public void onWarning(String infoString) {
    }

    @Override
    public void onError(String infoString) {
    }
}

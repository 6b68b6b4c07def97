/*
 * Splash screen that starts ad loading, resets the core server list, and on a background thread
 * registers with server.ServerManager. It then creates a user when there is no token, or fetches
 * the config when there is one. Results arrive through onEvent: type 2 goes to MainActivity, and
 * type 1 goes to onStepResult. That method fetches the config after a 0 result, and otherwise
 * retries user creation once before navigating anyway. Every follow-up step runs through one
 * Handler, with message 1 to navigate, 2 to create a user and 3 to fetch the config.
 */
package me.zallefen.go.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.R;
import me.zallefen.go.ads.AdController;
import me.zallefen.go.server.ServerListener;
import me.zallefen.go.server.ServerManager;
import me.zallefen.go.ui.base.BaseActivity;

public class WelcomeActivity extends BaseActivity implements ServerListener {

    Handler handler = null;
    private ProgressBar loadingBar = null;
    /**
     * Counts nonzero step results: the first one leads to a user-creation retry, and the second
     * leads to navigation.
     */
    private int stepCount = 0;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.setTransparentStatusBar();
        this.loadingBar = this.findViewById(R.id.loading);
        this.loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void initData() {
        // Posting to this handler moves follow-up steps from whatever thread delivers events onto
        // the thread that created it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        navigateToMain();
                        break;
                    case 2:
                        ServerManager.peekInstance().createUser();
                        break;
                    case 3:
                        ServerManager.peekInstance().fetchConfig();
                        break;
                    default:
                        break;
                }

            }
        };
        // The loading bar appears only if this screen is still up after 3 seconds; onDestroy's
        // removeCallbacksAndMessages cancels it otherwise.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.VISIBLE);
            }
        }, 3000);
        AdController.getInstance(this).loadAllProviders();
        // The full name is needed because the imported ServerManager is the server package's
        // class, not this core one.
        me.zallefen.go.core.ServerManager core = me.zallefen.go.core.ServerManager.getInstance(ZalleFenApplication.getAppContext());
        core.reset();
        core.loaded = false;
        initInBackground();
    }
    private void initInBackground() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ServerManager sm = ServerManager.peekInstance();
                // The listener is registered before the first request so that no result event is
                // missed.
                sm.addListener(WelcomeActivity.this);
                sm.refreshCommonParams();
                String token = ServerManager.peekInstance().getToken();
                // A null or empty token means there is no user yet, so one is created instead of
                // fetching the config.
                if(token == null || token.length() == 0) {
                    sm.createUser();
                } else {
                    sm.fetchConfig();
                }
                AdController.peekInstance().requestAds(AdController.getBuildCode());
            }
        });

        thread.start();
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected int getMenuId() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and clearing the handler keeps late events and delayed messages from
        // acting on a destroyed activity.
        ServerManager.peekInstance().removeListener(this);
        handler.removeCallbacksAndMessages(null);
    }

    private void navigateToMain() {
        // Unregistering here as well means events arriving between finish() and onDestroy are
        // ignored.
        ServerManager.peekInstance().removeListener(this);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void scheduleNavigate() {
        handler.sendEmptyMessage(1);
    }

    private void onStepResult(int result) {
        // Example: a nonzero result, then another nonzero result, gives a create-user retry and
        // then navigation; a 0 at any point leads to a config fetch 100 ms later.
        if(result == 0) {
            handler.sendEmptyMessageDelayed(3, 100);
        } else {
            stepCount++;
            if(stepCount>1) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessageDelayed(2, 100);
            }
        }
    }


    @Override
    public boolean accepts(int type, int callerTag) {
        // Only event types 1 (step result) and 2 (ready to navigate) are delivered to onEvent.
        return type == 2 ||
                type == 1;
    }

    @Override
    public void onEvent(int type, int value, Bundle data) {
        if(type == 2) {
            scheduleNavigate();
        } else if(type == 1){
            onStepResult(value);
        }
    }


}

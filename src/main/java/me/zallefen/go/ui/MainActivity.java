/*
 * Main VPN screen: a connect button with pulsing wave rings, the chosen server's flag and name,
 * and live speed and traffic figures once connected. initData registers this activity as
 * LocalVpnService's listener and picks a server. The server's URL, capacity and id go into
 * LocalVpnService's static fields, and the id is saved under the "dsrid" preference. Service
 * callbacks send codes 2 and 3, and the wave timer sends code 1, to a Handler, so every state
 * change runs inside its handleMessage. Server choice and app-proxy selection open VpnListActivity
 * and AppManagerActivity for a result, and the drawer also leads to the feedback screen.
 */
package me.zallefen.go.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Random;

import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.R;
import me.zallefen.go.ads.AdController;
import me.zallefen.go.common.AppPrefs;
import me.zallefen.go.core.AppRepository;
import me.zallefen.go.core.LocalVpnService;
import me.zallefen.go.core.ServerManager;
import me.zallefen.go.ui.base.BaseActivity;
import me.zallefen.go.util.DeviceInfo;
import me.zallefen.go.util.FlagImageLoader;
import me.zallefen.go.util.FormatUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, LocalVpnService.StatusListener {
    public static boolean hasStarted = false;

    protected NavigationView navigationView;
    protected View navHeader;

    private ServerManager serverManager;
    private DrawerLayout drawerLayout;
    /**
     * Set only when AppRepository.supported was true in initData; it gates opening the app
     * manager.
     */
    private boolean appSelectSupported = false;

    private ImageView flagView;
    private TextView countryNameView;

    private TextView connectButtonText;
    private ImageView statusIcon;
    private TextView statusDescView;

    /**
     * Three rings filled by initWaves; the array index matches the arg1 of wave messages.
     */
    private ImageView[] waveViews;

    private View speedContainer;
    private TextView speedUploadView;
    private TextView speedDownloadView;
    private TextView trafficUploadView;
    private TextView trafficDownloadView;

    private View changeVpnContainer;

    /**
     * The last rates displayed, so that onTrafficUpdate rewrites a speed label only when its value
     * changes.
     */
    private int lastUpload = 0;
    private int lastDownload = 0;
    /**
     * Time of the last ad shown on connect or disconnect; it limits ads on disconnect to once per
     * minute.
     */
    private long lastConnectTime = 0;
    private Handler handler;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        drawerLayout = findViewById(R.id.drawer_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.main_navigation_view);
        navHeader = navigationView.inflateHeaderView(R.layout.navigation_header);
        navigationView.setNavigationItemSelectedListener(this);

        connectButtonText = findViewById(R.id.connect_action);
        statusIcon = findViewById(R.id.connect_status);
        statusDescView = findViewById(R.id.connect_status_desc);
        flagView = findViewById(R.id.country_flag);
        countryNameView = findViewById(R.id.country_name);

        // Each id gets this activity as its click listener; onClick acts only on
        // connect_bg_container and switch_container.
        setClickListeners(
                R.id.connect_bg_container,
                R.id.switch_container,
                R.id.traffic_container);

        initWaves();
        changeVpnContainer = findViewById(R.id.change_vpn_container);

        speedContainer = findViewById(R.id.speed_container);
        speedUploadView = findViewById(R.id.speed_upload);
        speedDownloadView = findViewById(R.id.speed_download);
        trafficUploadView = findViewById(R.id.traffic_upload);
        trafficDownloadView = findViewById(R.id.traffic_download);
        // Starts in the disconnected layout: the speed panel is hidden, the change-server panel is
        // shown, and both rates read zero.
        setSpeedVisible(false);
        resetSpeedText();

        // Bound to the thread that runs initViews. Code 1 animates the ring given in arg1, code 2
        // shows the connected state, and code 3 shows the disconnected state.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        animateWave(msg.arg1);
                        break;
                    }
                    case 2: {
                        onVpnConnected();
                        break;
                    }
                    case 3: {
                        onVpnDisconnected();
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        // The first burst of waves starts one second after the views are set up.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startWaveAnimation();
            }
        }, 1000);
    }

    @Override
    protected void initData() {
        serverManager = ServerManager.getInstance();
        LocalVpnService.setListener(this);
        if (AppRepository.supported) {
            // Constructed here for its effect; the instance is not stored.
            new AppRepository(this);
            appSelectSupported = true;
        }
        // Needs serverManager, which is assigned above; if the server list is not ready, it shows
        // the no-server state instead.
        selectServer();
    }

    private void initWaves() {
        waveViews = new ImageView[3];
        waveViews[0] = findViewById(R.id.connect_oval_wave1);
        waveViews[1] = findViewById(R.id.connect_oval_wave2);
        waveViews[2] = findViewById(R.id.connect_oval_wave3);
    }

    private void setClickListeners(int... resIds) {
        View v;
        for (int resId : resIds) {
            v = findViewById(resId);
            v.setClickable(true);
            v.setOnClickListener(this);
        }
    }

    /**
     * Queues three messages at 0, 700 and 1400 ms, one per ring, so the rings pulse out of phase.
     * Each ring then repeats its own 2100 ms cycle forever.
     */
    private void startWaveAnimation() {
        for (int i = 0; i < 3; i++) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = i;
            handler.sendMessageDelayed(msg, i * 700);
        }
    }

    private void animateWave(int index) {
        // Indexes beyond the three rings are ignored.
        if (index >= waveViews.length)
            return;
        final ImageView v = waveViews[index];

        // Grows the ring to 1.2 times its size around its centre (pivot 0.5, 0.5 relative to
        // itself) while the alpha animation fades it from 1.0 to 0.1.
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(2100L);
        scaleAnim.setRepeatCount(ScaleAnimation.INFINITE);

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.1f);
        alphaAnim.setDuration(2100L);
        alphaAnim.setRepeatCount(ScaleAnimation.INFINITE);

        // true makes both animations share the set's interpolator, so scaling and fading stay in
        // step.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnim);
        animationSet.addAnimation(alphaAnim);
        v.startAnimation(animationSet);
    }

    private void stopWaveAnimation() {
        for (ImageView v : waveViews) {
            v.clearAnimation();
        }
        // Also drops queued code-1 messages, so rings that have not started yet do not begin after
        // the stop.
        handler.removeMessages(1);
    }

    private void selectServer() {
        if (!isServerReady()) {
            countryNameView.setText(R.string.no_server);
            FlagImageLoader.showFlag(MainActivity.this, "DEFAULT", flagView);
            return;
        }
        // Last chosen server id, stored under "dsrid"; 0 if none was saved.
        int index = AppPrefs.getInstance().getInt("dsrid", 0);
        // If the stored id is not in the loaded map, defaultServer is used when it is non-zero;
        // otherwise random picks are made.
        if (!serverManager.servers.containsKey(index)) {
            Random rand = new Random();
            // 1001 is only a starting value: isServerReady guarantees at least one key, so the
            // loop or the else branch always overwrites it.
            int hit = 1001;
            if (serverManager.defaultServer == 0) {
                Integer[] keys = serverManager.servers.keySet().toArray(new Integer[0]);
                // up to 10 random picks looking for a non-VIP server; the last pick is kept otherwise
                for (int i = 0; i < 10; i++) {
                    // With 4 servers, nextInt(4) yields 0 to 3, and a pick can repeat an earlier
                    // key.
                    hit = keys[rand.nextInt(keys.length)];
                    if (serverManager.servers.get(hit).is_vip == 0) {
                        break;
                    }
                }
            } else {
                hit = serverManager.defaultServer;
            }
            index = hit;
        }
        // The chosen server's fields are copied into LocalVpnService's static fields below.
        String countryCode = serverManager.servers.get(index).country_name;
        String serverUrl = serverManager.servers.get(index).server_url;
        int capacity = serverManager.servers.get(index).is_vip;
        String name = serverManager.servers.get(index).server_name;
        // Saves the resolved id under "dsrid", so the next selectServer call starts from it.
        AppPrefs.getInstance().putInt("dsrid", index).commit();
        FlagImageLoader.showFlag(MainActivity.this, countryCode, flagView);
        countryNameView.setText(name);
        LocalVpnService.serverUrl = serverUrl;
        LocalVpnService.capacity = capacity;
        LocalVpnService.serverId = index;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK only the service is started; the connect popup and the wave
                    // stop from startVpn are not repeated here.
                    startService(new Intent(this, LocalVpnService.class));
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // Extras are read with defaults of an empty string or 0; country has no
                    // default.
                    Bundle dataSet = data.getExtras();
                    String ssUrl = dataSet.getString("ssurl", "");
                    int capacity = dataSet.getInt("is_vip", 0);
                    int serverId = dataSet.getInt("server_id", 0);
                    String addressName = dataSet.getString("address_name", "");
                    String country = dataSet.getString("country");

                    // These are the same three static fields that selectServer sets, so the server
                    // picked in the list replaces the automatic choice.
                    LocalVpnService.serverUrl = ssUrl;
                    LocalVpnService.capacity = capacity;
                    LocalVpnService.serverId = serverId;

                    FlagImageLoader.showFlag(MainActivity.this, country, flagView);

                    AppPrefs.getInstance().putInt("dsrid", serverId).commit();

                    countryNameView.setText(addressName);
                }
                break;
        }
    }

    @Override
    public void onStatusChanged(String status) {
        Log.d("ct_tag", "onStatusChanged " + status);
    }

    @Override
    public void onMessageChanged(String msg) {
    }

    @Override
    public void onError(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToastById(int id) {
        onError(getString(id));
    }

    @Override
    public void onDisconnect() {
        Log.d("ct_tag", "onDisconect");
        // Sends code 3 so that onVpnDisconnected runs in the Handler and not in the thread of the
        // caller.
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onProgressChange(int progress) {
        Log.d("ct_tag", "onProgressChange " + progress);
        // Only a progress of 100 counts as connected; lower values are just logged.
        if (progress == 100) {
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onTrafficUpdate(int download, int upload) {
        if (lastUpload != upload) {
            speedUploadView.setText(FormatUtil.formatBitrate(upload));
            lastUpload = upload;
        }
        if (lastDownload != download) {
            speedDownloadView.setText(FormatUtil.formatBitrate(download));
            lastDownload = download;
        }
        if (upload != 0) {
            trafficUploadView.setText(FormatUtil.formatBytes(LocalVpnService.stats.uploadBytes));
        }
        if (download != 0) {
            trafficDownloadView.setText(FormatUtil.formatBytes(LocalVpnService.stats.downloadBytes));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_bg_container: {
                onConnectClicked();
                break;
            }
            case R.id.switch_container: {
                openServerList();
                break;
            }
            default:
                break;
        }
    }

    private boolean isServerReady() {
        // Fails on a null manager, on an unset loaded flag or on an empty map, and shows an error
        // toast in each of these cases.
        if (serverManager == null || !serverManager.loaded || serverManager.servers.size() == 0) {
            onError("load server info error, please restart.");
            return false;
        }
        return true;
    }

    private void onConnectClicked() {
        if (!isServerReady())
            return;
        String mcc = DeviceInfo.getNetworkOperator(ZalleFenApplication.getAppContext());
        // An operator code of "460" with encryption 0 shows the warning dialog and does not
        // connect.
        if (mcc.equals("460") && serverManager.encryption == 0) {
            showChinaWarning();
            return;
        }
        // While the service is running, a tap calls stop(false) only when connecting is true;
        // otherwise it shows a message and leaves the service alone.
        if (LocalVpnService.running) {
            if (LocalVpnService.connecting) {
                LocalVpnService.stop(false);
            } else {
                onError("connecting is in progress");
            }
        } else {
            startVpn();
        }
    }

    private void startVpn() {
        // Set before either branch, so it holds whether the service is started here or later from
        // onActivityResult.
        LocalVpnService.startRequested = true;

        // A null intent starts the service right away. Otherwise the intent is launched with
        // request code 1, and onActivityResult starts the service on RESULT_OK.
        Intent intent = LocalVpnService.prepare(this);
        if (intent == null) {
            showConnectPopup();
            stopWaveAnimation();
            startService(new Intent(this, LocalVpnService.class));
        } else {
            startActivityForResult(intent, 1);
        }
    }

    private void showChinaWarning() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name) + getString(R.string.attention))
                .setMessage(getString(R.string.disable_in_china))
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    private void showConnectPopup() {
        new VpnConnectPopup(this).startConnect();
    }

    private void onVpnConnected() {
        // Runs from handler code 2. It shows the connected state and the speed panel, toasts
        // through onError, and records the time that the ad limit in onVpnDisconnected uses.
        statusIcon.setImageResource(R.drawable.ok);
        connectButtonText.setText(R.string.tap_to_disconnect);
        statusDescView.setText(R.string.connected);
        setSpeedVisible(true);

        onError(getString(R.string.vpn_connected));
        lastConnectTime = System.currentTimeMillis();
        AdController.peekInstance().showAds(AdController.getBuildCode(), 0, null);
    }

    private void onVpnDisconnected() {
        statusIcon.setImageResource(R.drawable.airplane);
        connectButtonText.setText(R.string.tap_to_connect);
        statusDescView.setText(R.string.go);
        // Runs from handler code 3. It restores the idle look and restarts the waves that startVpn
        // stopped.
        startWaveAnimation();

        onTrafficUpdate(0, 0);
        setSpeedVisible(false);

        onError(getString(R.string.vpn_disconnected));

        // An ad is shown on disconnect only if more than 60 * 1000 ms = 60 s have passed since the
        // last connect or disconnect ad. For example, disconnecting 30 s after connecting shows
        // none.
        if (System.currentTimeMillis() - lastConnectTime > 60 * 1000) {
            lastConnectTime = System.currentTimeMillis();
            AdController.peekInstance().showAds(AdController.getBuildCode(), 0, null);
        }
    }

    private void setSpeedVisible(boolean isShow) {
        // The speed panel and the change-server panel are shown alternately, one hiding the other.
        if (isShow) {
            speedContainer.setVisibility(View.VISIBLE);
            changeVpnContainer.setVisibility(View.GONE);
        } else {
            speedContainer.setVisibility(View.GONE);
            changeVpnContainer.setVisibility(View.VISIBLE);
        }
    }

    private void resetSpeedText() {
        // Both rates start as formatted zero, which matches lastUpload and lastDownload starting
        // at 0.
        speedUploadView.setText(FormatUtil.formatBitrate(0.0));
        speedDownloadView.setText(FormatUtil.formatBitrate(0.0));
    }

    private void openServerList() {
        if (!isServerReady())
            return;
        // Changing server requires the VPN to be stopped; the choice comes back in
        // onActivityResult under code 2.
        if (LocalVpnService.running) {
            showToastById(R.string.select_need_stop);
            return;
        }
        Intent intent = new Intent(this, VpnListActivity.class);
        startActivityForResult(intent, 2);
    }

    private void openAppManager() {
        if (!isServerReady())
            return;
        if (appSelectSupported) {
            Intent intent = new Intent(this, AppManagerActivity.class);
            // Launched with request code 3.
            startActivityForResult(intent, 3);
        } else {
            onError("app select not supoort.");
        }
    }

    private void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, FeedbackActivity.class);
        startActivity(intent);
    }

    private void onProxyMenuClick() {
        openAppManager();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_feedback: {
                openFeedback();
                break;
            }
            case R.id.menu_proxy: {
                onProxyMenuClick();
                break;
            }
            default:
                break;
        }
        // Returning false means the drawer does not mark the tapped item as selected.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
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

/*
 * Robolectric tests that drive the app's screens: which server the main screen picks, choosing a
 * server from the list screen, the connect refusal dialog, and the per-app proxy screen. setUp
 * gives every test the same starting state. It clears the AppPrefs singleton, reruns the
 * application's start-up, and reloads the server list from stubs/host/servers.json. tearDown
 * clears the static LocalVpnService.running flag. Tests build screens through startMain, and list
 * screens need layout before their rows can be read.
 */
package me.zallefen.go.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import me.zallefen.go.R;
import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.common.AppPrefs;
import me.zallefen.go.core.AppRepository;
import me.zallefen.go.core.LocalVpnService;
import me.zallefen.go.core.ServerManager;
import me.zallefen.go.util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final ZalleFenApplication app = (ZalleFenApplication) RuntimeEnvironment.getApplication();
    private ServerManager servers;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance lets AppPrefs.getInstance build a new one for this test's
        // application, instead of keeping the one left by an earlier test.
        Field prefs = AppPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        app.onCreate();
        servers = ServerManager.getInstance(app);
        servers.reset();
        // The path is resolved against the working directory. The assertion stops the test at once
        // if the fixture fails to load, rather than letting later checks fail for an unrelated
        // reason.
        assertTrue(servers.loadServers(new String(Files.readAllBytes(Paths.get("stubs/host/servers.json")))));
    }

    @After
    public void tearDown() {
        // The flag is static, so serverListPickReturnsToMainUnlessVpnRuns would otherwise leave it
        // true for every later test.
        LocalVpnService.running = false;
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs create, start and resume. Idling the main looper then runs any work those
        // steps posted, so the views hold their final text before callers read them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A RecyclerView creates no row views until it is measured and laid out, so
     * findViewHolderForAdapterPosition returns null before this call.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void mainScreenShowsSavedDefaultOrRandomNonVipServer() {
        // A saved id of 2 is used as it is: the main screen shows "Japan 1" and
        // LocalVpnService.serverId becomes 2.
        AppPrefs.getInstance().putInt("dsrid", 2).commit();
        assertEquals("Japan 1", text(startMain(), R.id.country_name));
        assertEquals(2, LocalVpnService.serverId);

        // Id 99 matches no server, so the screen falls back to defaultServer 3, saves 3 back under
        // "dsrid", and copies that server's URL into LocalVpnService.
        AppPrefs.getInstance().putInt("dsrid", 99).commit();
        servers.defaultServer = 3;
        assertEquals("Germany 1", text(startMain(), R.id.country_name));
        assertEquals(3, AppPrefs.getInstance().getInt("dsrid", 0));
        assertEquals(servers.servers.get(3).server_url, LocalVpnService.serverUrl);

        AppPrefs.getInstance().putInt("dsrid", 99).commit();
        // A defaultServer of 0 leads to a random pick, so the test can only check that the chosen
        // server is not VIP.
        servers.defaultServer = 0;
        startMain();
        assertEquals(0, servers.servers.get(LocalVpnService.serverId).is_vip);

        // With no servers loaded, the screen shows the no_server text and raises the load error
        // toast.
        servers.reset();
        assertEquals(app.getString(R.string.no_server), text(startMain(), R.id.country_name));
        assertEquals("load server info error, please restart.", ShadowToast.getTextOfLatestToast());
    }

    private static int statusIcon(View row) {
        // The Robolectric shadow reports which resource a drawable was created from, so rows can
        // be compared against R.mipmap ids.
        return shadowOf(((ImageView) row.findViewById(R.id.item_image_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void serverListPickReturnsToMainUnlessVpnRuns() {
        // The list is opened directly, before any "dsrid" is saved.
        RecyclerView unsaved = Robolectric.buildActivity(VpnListActivity.class).setup().get().findViewById(R.id.list_vpn);
        layout(unsaved); // no server saved yet: no row is ticked
        assertEquals(R.mipmap.connect_no, statusIcon(unsaved.findViewHolderForAdapterPosition(0).itemView));
        AppPrefs.getInstance().putInt("dsrid", 1).commit();
        MainActivity main = startMain();
        main.findViewById(R.id.switch_container).performClick();
        // The list is rebuilt from the exact intent that main started for a result, so the reply
        // can be routed back to main below.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        VpnListActivity list = Robolectric.buildActivity(VpnListActivity.class, request).setup().get();
        RecyclerView rows = list.findViewById(R.id.list_vpn);
        layout(rows);
        assertEquals(4, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("United States 1", ((TextView) first.findViewById(R.id.item_text_address)).getText().toString());
        // The pattern accepts any ping from 100 to 199 ms.
        assertTrue(((TextView) first.findViewById(R.id.item_text_ping)).getText().toString().matches("1\\d\\d ms"));
        assertNotNull(((ImageView) first.findViewById(R.id.item_image_country)).getDrawable());
        // With "dsrid" 1 saved, the first row ("United States 1") carries the connected icon.
        assertEquals(R.mipmap.connect_success, statusIcon(first));
        Rect gap = new Rect(); // the separator band goes below the third row from the end
        // With 4 rows, the third row from the end is at position 1, so child 1 must get a bottom
        // offset of dp_14.
        rows.getItemDecorationAt(0).getItemOffsets(gap, rows.getChildAt(1), rows, new RecyclerView.State());
        assertEquals(list.getResources().getDimensionPixelSize(R.dimen.dp_14), gap.bottom);
        View third = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(R.mipmap.connect_no, statusIcon(third));

        third.performClick();
        assertTrue(list.isFinishing());
        // Two separately built activities are not linked, so the list's result code and intent are
        // handed to main by hand.
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Row 3 is "Germany 1", id 3. Picking it updates the label, the saved "dsrid" and
        // LocalVpnService.serverId together.
        assertEquals("Germany 1", text(main, R.id.country_name));
        assertEquals(3, AppPrefs.getInstance().getInt("dsrid", 0));
        assertEquals(3, LocalVpnService.serverId);

        LocalVpnService.running = true;
        // Clearing the earlier start means the null check below covers only this click: while the
        // VPN runs, no list opens and a select_need_stop toast appears instead.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.switch_container).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.select_need_stop), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void operator460WithoutEncryptionWarnsAndStartsNothing() throws Exception {
        // networkOperator is a static field, so it is set by reflection and reset to null in
        // finally. Otherwise later tests would see it.
        Field operator = DeviceInfo.class.getDeclaredField("networkOperator");
        operator.setAccessible(true);
        operator.set(null, "460");
        servers.encryption = 0;
        try {
            MainActivity main = startMain();
            // Tapping connect shows only the disable_in_china dialog. Neither a service nor an
            // activity is started.
            main.findViewById(R.id.connect_bg_container).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(app.getString(R.string.disable_in_china),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertNull(shadowOf(app).getNextStartedService());
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            operator.set(null, null);
        }
    }

    /**
     * Registers a fake launcher activity with Robolectric's package manager for MAIN/LAUNCHER
     * queries. nonLocalizedLabel supplies the label without a resource, and taking a CharSequence
     * lets a styled label be tested.
     */
    private static void addLauncherApp(String packageName, CharSequence label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test
    public void perAppScreenListsTogglesAndKeepsChoices() throws Exception {
        addLauncherApp("com.example.zeta", "Zeta");
        addLauncherApp("net.whatscall.vpn", "Whatscall");
        addLauncherApp("com.example.alpha", new SpannableString("Alpha")); // a styled label
        new AppRepository(app);
        AppManagerActivity screen = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // The list fills in asynchronously. The loop polls up to 100 times, about 2 s in total,
        // idling the main looper until an adapter is set.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < AppRepository.instance.apps.size(); i++) {
            names.add(AppRepository.instance.apps.get(i).getName());
        }
        // The list is expected in name order with "Alpha" first and "Zeta" after the app's own
        // label. The net.whatscall.vpn package is left out.
        assertEquals("Alpha", names.get(0));
        assertTrue(names.indexOf("Zeta") > names.indexOf(app.getString(R.string.app_name)));
        assertFalse(names.contains("Whatscall"));

        layout(list);
        // Tapping a row adds its package to the repository and checks that row's switch.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppRepository.instance.contains("com.example.alpha"));
        assertTrue(((Switch) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemcheck)).isChecked());

        View scroller = screen.findViewById(R.id.fastscroller);
        long now = SystemClock.uptimeMillis();
        // A touch at the top of the fast scroller shows a bubble whose first child holds the name
        // of the first row, "Alpha".
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Alpha", ((TextView) ((android.view.ViewGroup) scroller).getChildAt(0)).getText().toString());

        // The global switch sits in the toolbar menu item's action view. It starts checked, and
        // one click turns global mode off and sets its text.
        Switch global = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.appSwitch)
                .getActionView().findViewById(R.id.switchAppProxy);
        assertTrue(global.isChecked());
        global.performClick();
        assertEquals(app.getString(R.string.global_mode_off), global.getText().toString());

        // A second repository reads back the stored choices: the package tick and global mode off
        // both persist.
        AppRepository restarted = new AppRepository(app);
        assertTrue(restarted.contains("com.example.alpha"));
        assertFalse(restarted.isGlobalMode());
    }
}

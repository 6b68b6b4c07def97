// Start command (host side, not part of the app): `mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false` starts the app as a launcher would, prints each screen's texts and saves it under target/screens/.
package me.zallefen.go.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import me.zallefen.go.R;
import me.zallefen.go.core.LocalVpnService;

/** Not named *Test, so the normal test run skips it; it runs alone, so its native graphics mode is the only sandbox. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screen;

    @Test
    public void start() throws Exception {
        // Frames only as the clock moves: with native graphics the main screen's endless wave animation
        // would otherwise draw frame after frame within one idle.
        ShadowChoreographer.setPaused(true);
        ApiServer server = new ApiServer();
        // Robolectric has created the Application from the manifest; its API client is pointed at the stand-in.
        ApiServer.pointApp(server.url());
        Application app = RuntimeEnvironment.getApplication();

        // The launcher's part: resolve this package's MAIN/LAUNCHER activity and start it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Intent intent = Intent.makeMainActivity(new ComponentName(launcher.activityInfo.packageName, launcher.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Each screen runs until the app's own flow opens the next one; the screen that opens none is the last.
        Activity activity = launch(intent);
        while (true) {
            show(activity, activity.getClass().getSimpleName());
            Intent next = null;
            for (long end = System.currentTimeMillis() + (screen == 1 ? 30000 : 3000); next == null && System.currentTimeMillis() < end; ) {
                step();
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) break;
            activity = launch(next);
        }

        // Connect: consent is granted, the user taps connect, the system runs the started service.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.connect_bg_container).performClick();
        step();
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(LocalVpnService.class, service).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 30000; !LocalVpnService.connecting && System.currentTimeMillis() < end; ) {
            step();
        }
        for (int i = 0; i < 20; i++) {
            step();
        }
        show(activity, "connected");
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the main looper's clock run 100 ms while other threads (OkHttp, the VPN) work. */
    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    private void show(Activity activity, String name) throws Exception {
        step();
        screen++;
        System.out.println("== Screen " + screen + ": " + name);
        View root = activity.getWindow().getDecorView().getRootView();
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   (toast) " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    /** Visible TextViews only: shown and not clipped away (a closed drawer is off screen). */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Base for the app's screens. onCreate hides the title, inflates getLayoutId, binds the view with
 * id toolbar as the action bar, then calls initViews, initListeners and initData in that order,
 * and onStart calls loadData each time the activity starts. Subclasses return 0 from getMenuId for
 * no menu, and the home button acts as back. ActivityRegistry.enabled stays false from creation
 * until the window reports a focus change.
 */
package me.zallefen.go.ui.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import me.zallefen.go.R;
import me.zallefen.go.notification.ActivityRegistry;

public abstract class BaseActivity extends RxAppCompatActivity

{
    static {
        // Runs once when the class loads, before any subclass inflates a layout, so vector
        // drawables can be used from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays false until onWindowFocusChanged sets it again, so popups from UiBaseController
        // opened in this gap are handed to the registry rather than shown.
        ActivityRegistry.enabled = false;
        // requestFeature has to come before setContentView; once content is set the framework
        // throws instead.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        setContentView(getLayoutId());
        // setupToolbar needs the inflated layout, and initViews can then rely on the toolbar field
        // being set.
        setupToolbar();
        initViews(savedInstanceState);
        initListeners();
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so after initData the first time and again whenever the
        // activity comes back.
        loadData();
    }





    protected abstract int getLayoutId();

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void initListeners();

    protected abstract int getMenuId();

    protected abstract void loadData();

    protected abstract void initData();

    private void setupToolbar() {
        // A layout without R.id.toolbar leaves this null, which is then passed to
        // setSupportActionBar.
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getMenuId() != 0) {
            getMenuInflater().inflate(getMenuId(), menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void setTransparentStatusBar() {
        setStatusBarColor(Color.TRANSPARENT);
    }

    protected void setStatusBarColor(int color) {
        // Below Lollipop nothing changes, since window.setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // LAYOUT_FULLSCREEN lets content draw under the status bar, which is what makes
            // setTransparentStatusBar show the layout through it; LAYOUT_STABLE keeps insets fixed
            // as bars hide and show.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // The colour takes effect only with this flag set and translucent status cleared,
            // hence the clearFlags call first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on gaining and losing focus alike, so either one sets the flag back to true.
        ActivityRegistry.enabled = true;
        ActivityRegistry.clearController();
    }

}

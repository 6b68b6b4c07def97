/*
 * Lets the user choose which launchable apps go through the proxy, and toggle a global mode.
 * onCreate runs loadApps on an IO thread, then builds the adapter there. loadApps refills the
 * shared AppRepository.selectedApps.apps list with one AppInfo per launcher activity, sorted by
 * display label. When loading completes, the main thread attaches the adapter to the RecyclerView
 * and the fast scroller, fades the list in and hides the loading view. The options-menu switch
 * reads and writes the global-mode flag on the same shared selectedApps object.
 */
package me.zallefen.go.ui;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

import java.util.Collections;
import java.util.List;

import me.zallefen.go.R;
import me.zallefen.go.core.AppInfo;
import me.zallefen.go.core.AppRepository;

public class AppManagerActivity extends AppCompatActivity {
    private RecyclerView appList;
    /**
     * Written on the IO thread inside subscribe and read on the main thread in onComplete; it
     * stays null until loading completes.
     */
    private AppsAdapter adapter;
    private FastScroller fastScroller;
    private View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_apps);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnCreateContextMenuListener(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.proxy_setting);
        }
        loadingView = findViewById(R.id.loading);
        appList = findViewById(R.id.list);
        appList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        appList.setItemAnimator(new DefaultItemAnimator());
        // Bound to appList only in onComplete, after the adapter has been set.
        fastScroller = findViewById(R.id.fastscroller);

        // The package query and adapter creation run in the emitter callback. The list is attached
        // only in onComplete, so the adapter is never set while loadApps is still filling the shared list.
        Observable.create(new ObservableOnSubscribe<List<AppInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AppInfo>> emitter) {
                loadApps();
                // Created after loadApps and before onComplete(), so onComplete always finds a non-null adapter.
                adapter = new AppsAdapter();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<AppInfo>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(List<AppInfo> list) {
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Reached if loadApps or the adapter constructor throws: the spinner is
                        // hidden and a toast is shown, and appList is not made visible here.
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(AppManagerActivity.this, R.string.something_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        appList.setAdapter(adapter);
                        fastScroller.setRecyclerView(appList);
                        // Starts fully transparent so that the animation to alpha 1.0 below has
                        // something to fade; with a 1 ms duration the change is effectively
                        // immediate.
                        appList.setAlpha(0.0f);
                        appList.setVisibility(View.VISIBLE);
                        appList.animate()
                                .alpha(1.0f)
                                .setDuration(1);
                        // Visibility becomes GONE only in onAnimationEnd, once alpha has reached
                        // 0, so the loading view stops taking layout space after it has faded.
                        loadingView
                                .animate()
                                .alpha(0.0f)
                                .setDuration(1)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        loadingView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }
                                });
                    }
                });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_apps, menu);

        MenuItem item = menu.findItem(R.id.appSwitch);
        // The switch is an action view inflated into the menu item, so it is reached through
        // getActionView and not through the activity's findViewById.
        item.setActionView(R.layout.switch_layout);
        final Switch switchView = item
                .getActionView()
                .findViewById(R.id.switchAppProxy);
        // Registered before setChecked below, so if the stored value is true, setChecked fires
        // this listener and writes the same value back to selectedApps.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked)
                    switchView.setText(R.string.global_mode_on);
                else
                    switchView.setText(R.string.global_mode_off);
                AppRepository.selectedApps.setGlobalMode(isChecked);
            }
        });

        // The label is also set here because setChecked(false) on an unchecked switch does not
        // fire the listener, so the off text would otherwise never be applied.
        boolean isChecked = AppRepository.selectedApps.isGlobalMode();
        if (isChecked)
            switchView.setText(R.string.global_mode_on);
        else
            switchView.setText(R.string.global_mode_off);
        switchView.setChecked(isChecked);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow, enabled in onCreate, closes this screen; every other item goes to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on the IO scheduler from onCreate. It queries every activity matching ACTION_MAIN
     * with CATEGORY_LAUNCHER, sorts the results by label and rebuilds the shared list. An app with
     * two launcher activities yields two entries. If selectedApps.apps is null, nothing is loaded.
     */
    public void loadApps() {
        PackageManager pManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resInfos = pManager.queryIntentActivities(intent, 0);
        // The comparator loads labels through the package manager itself, so each label is loaded
        // again in the loop below.
        Collections.sort(resInfos, new ResolveInfo.DisplayNameComparator(pManager));
        if (AppRepository.selectedApps.apps != null) {
            // Cleared first so that opening this screen again does not append duplicates to the
            // shared list.
            AppRepository.selectedApps.apps.clear();
            for (ResolveInfo item : resInfos) {
                String packageName = item.activityInfo.packageName;
                String name = item.loadLabel(pManager).toString();
                Drawable icon = item.loadIcon(pManager);

                AppInfo appInfo = new AppInfo();
                appInfo.setName(name);
                // The package name is stored as the description, and the filter below compares
                // against that value.
                appInfo.setDescription(packageName);
                appInfo.setIcon(icon);

                // One hard-coded package is left out of the list.
                if (!appInfo.getDescription().equals("net.whatscall.vpn"))
                    AppRepository.selectedApps.apps.add(appInfo);
            }
        }
    }
}

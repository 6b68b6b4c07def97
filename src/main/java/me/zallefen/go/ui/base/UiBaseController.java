package me.zallefen.go.ui.base;

import android.view.View;
import android.view.animation.Animation;

import me.zallefen.go.notification.ActivityRegistry;
import razerdp.basepopup.e;

public abstract class UiBaseController extends e {

    private View contentView;

    protected UiBaseController() {
        super(null);
    }

    protected abstract int getLayoutId();

    protected abstract int getContentId();

    protected abstract void initViews();

    @Override
    public View b() {
        // Saved here because f() reads it; f() before b() would throw a NullPointerException.
        contentView = c(getLayoutId());
        return contentView;
    }

    @Override
    protected Animation e() {
        return u();
    }

    @Override
    public View f() {
        return contentView.findViewById(getContentId());
    }

    @Override
    public void g() {
        // Until the activity window has focus, defer showing to the registry
        if (ActivityRegistry.enabled) {
            showContent();
        } else {
            ActivityRegistry.setController(this);
        }
    }

    /**
     * Views are initialised only after the base show runs, whether called directly or later from
     * the registry.
     */
    public void showContent() {
        super.g();
        initViews();
    }
}

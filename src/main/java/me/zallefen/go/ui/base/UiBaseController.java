package me.zallefen.go.ui.base;

import android.view.View;
import android.view.animation.Animation;

import me.zallefen.go.notification.ActivityRegistry;
import razerdp.basepopup.BasePopupWindow;

public abstract class UiBaseController extends BasePopupWindow {

    private View contentView;

    protected UiBaseController() {
        super(null);
    }

    protected abstract int getLayoutId();

    protected abstract int getContentId();

    protected abstract void initViews();

    @Override
    public View onCreateContentView() {
        // Saved here because onCreateAnimateView() reads it; calling it before onCreateContentView()
        // would throw a NullPointerException.
        contentView = createPopupById(getLayoutId());
        return contentView;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        return getDefaultScaleAnimation();
    }

    @Override
    public View onCreateAnimateView() {
        return contentView.findViewById(getContentId());
    }

    @Override
    public void showPopupWindow() {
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
        super.showPopupWindow();
        initViews();
    }
}

// Stand-in for BasePopup 2.x (only 3.x is served, with another API): shows the content view over android.widget.PopupWindow at the given gravity, animated, and dismisses it.
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

/**
 * Creates a new PopupWindow at the Activity's decor view on every show and plays the show
 * animation on the animate view or on the content. This stub has no dismiss animation hook, unlike
 * BasePopup.
 */
public abstract class BasePopupWindow {
    private final Context context;
    private PopupWindow popupWindow;
    private int gravity = Gravity.CENTER;
    private boolean dismissWhenTouchOutside = true;

    public BasePopupWindow(Context context) {
        this.context = context;
    }

    public abstract View onCreateContentView();

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    protected Animation onCreateShowAnimation() {
        return null;
    }

    public View onCreateAnimateView() {
        return null;
    }

    protected Animation getDefaultScaleAnimation() {
        Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        return animation;
    }

    public void setPopupGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setAllowDismissWhenTouchOutside(boolean dismissWhenTouchOutside) {
        this.dismissWhenTouchOutside = dismissWhenTouchOutside;
    }

    public void showPopupWindow() {
        View contentView = onCreateContentView();
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(dismissWhenTouchOutside);
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), gravity, 0, 0);
        Animation animation = onCreateShowAnimation();
        View animateView = onCreateAnimateView();
        if (animation != null) {
            (animateView != null ? animateView : contentView).startAnimation(animation);
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}

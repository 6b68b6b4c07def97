/*
 * Keeps one shared UI controller reference; clearing it calls showContent on the held controller
 * before dropping it, and does nothing when none is set.
 */
package me.zallefen.go.notification;

import me.zallefen.go.ui.base.UiBaseController;

public class ActivityRegistry
{
    public static boolean enabled = false;
    private static volatile UiBaseController currentController = null;

    public static void setController(UiBaseController controller)
    {
        ActivityRegistry.currentController = controller;
    }

    public static void clearController() {
        if (currentController != null) {
            currentController.showContent();
            currentController = null;
        }
    }
}

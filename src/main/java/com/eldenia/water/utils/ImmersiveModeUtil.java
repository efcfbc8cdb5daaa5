/*
 * Draws activity and dialog windows edge to edge, with transparent system bars, a hidden
 * navigation bar and optionally dark status-bar icons. apply sets the window-level options, then
 * applyFlags sets the bar visibility through both the older setSystemUiVisibility flags and, from
 * API 30, WindowInsetsController. Because the system can bring the bars back, the flags are
 * applied again after short delays and on every visibility change. The dialog helpers attach the
 * dialog window while it is not focusable, apply the flags, clear that flag once it is shown, and
 * re-apply the host's flags when it is dismissed.
 */
package com.eldenia.water.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public final class ImmersiveModeUtil {
    private ImmersiveModeUtil() {
    }

    public static void apply(Activity activity, boolean lightStatusBar) {
        if (activity != null) {
            apply(activity.getWindow(), lightStatusBar);
        }
    }

    public static void apply(Window window, boolean lightStatusBar) {
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 this lets content lay out behind the bars; older versions rely on the
            // LAYOUT_* flags in applyFlags.
            window.setDecorFitsSystemWindows(false);
        }
        // Required for setStatusBarColor and setNavigationBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 this stops the system adding its own contrast scrim behind the
            // transparent bars.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        applyFlags(window, lightStatusBar);
        View decorView = window.getDecorView();
        // Re-applies 80 ms after any visibility change, e.g. when a swipe reveals the bars; this
        // replaces any earlier listener on the same decor view.
        decorView.setOnSystemUiVisibilityChangeListener(visibility ->
                decorView.postDelayed(() -> applyFlags(window, lightStatusBar), 80L));
        // One extra pass 120 ms later covers changes the system makes just after the window is set
        // up.
        decorView.postDelayed(() -> applyFlags(window, lightStatusBar), 120L);
    }

    public static void hideNavigationBar(Activity activity) {
        if (activity != null) {
            hideNavigationBar(activity.getWindow());
        }
    }

    public static void hideNavigationBar(Window window) {
        if (window != null) {
            // Passing false also clears the light status-bar appearance, not just the navigation
            // bar.
            applyFlags(window, false);
        }
    }

    /**
     * Only configures the dialog; the caller shows it later. It replaces any show and dismiss
     * listeners already set on the dialog.
     */
    public static void setupDialog(Dialog dialog, Activity host, boolean lightStatusBar) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            apply(window, lightStatusBar);
        }
        dialog.setOnShowListener(dialogInterface -> {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow == null) {
                return;
            }
            apply(dialogWindow, lightStatusBar);
            // Clearing FLAG_NOT_FOCUSABLE once shown lets the dialog take focus and key input
            // again.
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // One more pass after the current frame, once the shown window is attached.
            dialogWindow.getDecorView().post(() -> applyFlags(dialogWindow, lightStatusBar));
        });
        dialog.setOnDismissListener(dialogInterface -> {
            if (host == null) {
                return;
            }
            apply(host, lightStatusBar);
            // A second pass 100 ms later covers the host regaining focus after the dialog leaves.
            host.getWindow().getDecorView().postDelayed(() -> apply(host, lightStatusBar), 100L);
        });
    }

    /**
     * Like setupDialog but shows the dialog itself and handles the shown window inline instead of
     * in a show listener.
     */
    public static void showDialog(Dialog dialog, Activity host, boolean lightStatusBar) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            apply(window, lightStatusBar);
        }
        dialog.setOnDismissListener(dialogInterface -> restoreOwner(host, lightStatusBar));
        dialog.show();
        // Read again after show in case the window changed while showing.
        Window shown = dialog.getWindow();
        if (shown == null) {
            return;
        }
        apply(shown, lightStatusBar);
        shown.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        shown.getDecorView().post(() -> applyFlags(shown, lightStatusBar));
    }

    private static void restoreOwner(Activity host, boolean lightStatusBar) {
        if (host == null) {
            return;
        }
        // Re-apply once immediately and once more after a short delay.
        apply(host, lightStatusBar);
        host.getWindow().getDecorView().postDelayed(() -> apply(host, lightStatusBar), 100L);
    }

    private static void applyFlags(Window window, boolean lightStatusBar) {
        // The two sets differ only by SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark status-bar
        // icons.
        int compatibilityFlags = lightStatusBar
                ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.getDecorView().setSystemUiVisibility(compatibilityFlags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            // Without a controller only the older flags set above stay in effect.
            if (controller == null) {
                return;
            }
            controller.hide(WindowInsets.Type.navigationBars());
            // Hidden bars reappear briefly on a swipe and then hide again by themselves.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // The mask limits the change to the light-status-bar bit, e.g. false passes 0 and
            // clears only that bit.
            controller.setSystemBarsAppearance(
                    lightStatusBar ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }
}

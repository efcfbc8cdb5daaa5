package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.windmill.sdk.WindMillStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a launcher does, with the server replacement running, and saves a PNG of each
 * screen to target/screenshots/. Not part of the test run: mvn -B test -Dtest=StartApp
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi", shadows = StartApp.NoWebView.class)
public class StartApp {
    private static final File DIR = new File("target/screenshots");
    private static int shots;

    /** Robolectric's WebView draws nothing; without one the app shows the policy as text. */
    @Implements(WebView.class)
    public static class NoWebView {
        @Implementation
        protected void __constructor__(Context context) {
            throw new UnsupportedOperationException("no WebView under Robolectric");
        }
    }

    @Test
    public void start() throws IOException {
        AppTestSupport.server();
        AppTestSupport.phone();

        // Fresh install: the privacy dialog with the served policy, agreed; not signed in, so no splash ad.
        ActivityController<SplashActivity> splash = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        settle(() -> AppTestSupport.findText(privacy.getWindow().getDecorView(), "超爱喝水隐私政策") != null);
        save("splash-privacy", splash.get());
        privacy.findViewById(R.id.btn_agree).performClick();
        ActivityController<MainActivity> first = toMain(splash);
        save("main-first-start", first.get());

        // Signed in with WeChat, the next start shows the splash ad, then the home tab's reward ad.
        AppTestSupport.login("start-app");
        first.pause().stop().destroy();
        ActivityController<MainActivity> main = toMain(launch());
        if (settle(() -> showsAd(main.get()))) {
            save("home-reward-ad", main.get());
            advance(WindMillStub.SHOW_DURATION_MS + 500);
            settle(() -> showingDialog() != null);
        }
        BottomNavigationView nav = main.get().findViewById(R.id.nav_view);
        for (int tab : new int[]{R.id.navigation_home, R.id.navigation_dashboard,
                R.id.navigation_notifications, R.id.navigation_welfare, R.id.navigation_mine}) {
            nav.setSelectedItemId(tab);
            advance(500);
            settle(() -> false);
            saveAndCloseIncome("tab-" + app().getResources().getResourceEntryName(tab).replace("navigation_", ""), main.get());
        }
    }

    private static ActivityController<SplashActivity> launch() {
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Runs the after-consent chain, saves the splash ad if one shows, opens the MainActivity it starts. */
    private static ActivityController<MainActivity> toMain(ActivityController<SplashActivity> splash)
            throws IOException {
        AppTestSupport.waitUntil(() -> splash.get().isFinishing() || showsAd(splash.get()));
        if (!splash.get().isFinishing()) {
            save("splash-ad", splash.get());
            advance(WindMillStub.SHOW_DURATION_MS);
        }
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Saves the screen; an ad's income dialog on it is then closed as a user does, and the screen saved again. */
    private static void saveAndCloseIncome(String name, Activity activity) throws IOException {
        save(name, activity);
        Dialog dialog = showingDialog();
        View close = dialog == null ? null : dialog.findViewById(R.id.iv_dialog_close);
        if (close != null) {
            close.performClick();
            settle(() -> false);
            save(name + "-closed", activity);
        }
    }

    private static boolean showsAd(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag(WindMillStub.PLACEHOLDER_TAG) != null;
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Idles the main looper while network threads work, until the condition holds or 2 s pass. */
    private static boolean settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Draws the activity's window and, centred over it under its dim, a showing dialog's window. */
    private static void save(String name, Activity activity) throws IOException {
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, screen);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(255 * attributes.dimAmount), 0, 0, 0));
            }
            draw(dialog.getWindow().getDecorView(), canvas, screen);
        }
        DIR.mkdirs();
        File file = new File(DIR, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: saved " + file.getAbsolutePath());
    }

    private static void draw(View window, Canvas canvas, DisplayMetrics screen) {
        if (window.getWidth() == 0 || window.getHeight() == 0) {
            window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate((screen.widthPixels - window.getWidth()) / 2f, (screen.heightPixels - window.getHeight()) / 2f);
        window.draw(canvas);
        canvas.restore();
    }
}

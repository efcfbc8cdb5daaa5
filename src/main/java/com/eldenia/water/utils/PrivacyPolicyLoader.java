/*
 * Shows the privacy policy inside a host FrameLayout. load adds a TextView fallback and, when a
 * WebView can be created, a WebView on top showing a loading message, then downloads the page on
 * one background thread. The HTML is posted back to the main thread and rendered in the WebView,
 * or converted to styled text in the TextView if there is no WebView or rendering throws; a failed
 * download switches to the TextView with an error message. destroy cancels the request, drops
 * pending posts and tears down the WebView, and both posted steps check destroyed before touching
 * views.
 */
package com.eldenia.water.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.eldenia.water.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Downloads the policy page and never lets WebView failures crash the activity. */
public final class PrivacyPolicyLoader {
    private static final String TAG = "PrivacyPolicyLoader";
    public static final String POLICY_URL =
            "https://www.company.example/privacy-q-water.html";

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    /**
     * Results from the worker thread come back through this handler, so view updates happen on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread; destroy cancels its task with interruption and shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private WebView webView;
    private TextView fallbackView;
    private FrameLayout container;
    private Future<?> request;
    /**
     * Once true, renderPolicy and the failure handler return without touching any view.
     */
    private boolean destroyed;

    /**
     * Removes everything already in host before adding its own views.
     */
    public void load(Context context, FrameLayout host) {
        container = host;
        fallbackView = createFallbackView(context);
        host.removeAllViews();
        host.addView(fallbackView, matchParentLayoutParams());
        // The loading text goes on the fallback first, so it is shown even if creating the WebView
        // fails.
        showFallbackMessage(context.getString(R.string.privacy_loading));

        try {
            // Creating a WebView can throw when the system WebView is unavailable; the catch keeps
            // the TextView visible instead.
            webView = new WebView(context);
            configure(webView);
            host.addView(webView, matchParentLayoutParams());
            // The fallback stays in the layout but hidden, ready for switchToFallback.
            fallbackView.setVisibility(View.GONE);
            showWebMessage(context.getString(R.string.privacy_loading));
        } catch (Throwable error) {
            Log.w(TAG, "System WebView is unavailable; using native HTML fallback", error);
            webView = null;
            fallbackView.setVisibility(View.VISIBLE);
        }

        // Only IOException is caught here; requestPolicy turns HTTP status errors into
        // IOException, so they take the same fallback path.
        request = executor.submit(() -> {
            try {
                String html = requestPolicy();
                mainHandler.post(() -> renderPolicy(html));
            } catch (IOException error) {
                Log.w(TAG, "Unable to download privacy policy", error);
                mainHandler.post(() -> {
                    // This null check also covers a destroy that has already run, because destroy
                    // clears fallbackView.
                    if (!destroyed && fallbackView != null) {
                        switchToFallback();
                        showFallbackMessage(context.getString(R.string.privacy_load_failed));
                    }
                });
            }
        });
    }

    /**
     * A second call returns at once.
     */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        // Drops a renderPolicy or failure post the worker has already queued, before the views are
        // released below.
        mainHandler.removeCallbacksAndMessages(null);
        Future<?> pendingRequest = request;
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
            request = null;
        }
        executor.shutdownNow();
        destroyWebView();
        container = null;
        fallbackView = null;
    }

    /**
     * The page address is the base URL, so relative links and resources in the downloaded HTML
     * resolve against it.
     */
    private void renderPolicy(String html) {
        if (destroyed) return;
        WebView currentWebView = webView;
        if (currentWebView != null) {
            try {
                currentWebView.loadDataWithBaseURL(POLICY_URL, html,
                        "text/html", StandardCharsets.UTF_8.name(), null);
                return;
            } catch (Throwable error) {
                Log.w(TAG, "System WebView failed while rendering; using native fallback", error);
            }
        }
        // Reached when there is no WebView or loading the data threw; the WebView is destroyed
        // before the text is shown.
        switchToFallback();
        renderHtmlAsText(html);
    }

    private void switchToFallback() {
        destroyWebView();
        if (fallbackView != null) fallbackView.setVisibility(View.VISIBLE);
    }

    /**
     * HtmlCompat ignores block layout, so script, style, head and noscript blocks are removed with
     * their content and block ends get extra breaks: "<p>A</p><p>B</p>" becomes
     * "<p>A</p><br><br><p>B</p><br><br>". Table cell ends get two non-breaking spaces, so cells do
     * not run together.
     */
    private void renderHtmlAsText(String html) {
        if (fallbackView == null) return;
        String readableHtml = html
                .replaceAll("(?is)<(script|style|head|noscript)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)</(p|div|section|article|h[1-6]|li|tr)>", "$0<br><br>")
                .replaceAll("(?i)</(td|th)>", "$0&nbsp;&nbsp;");
        fallbackView.setText(HtmlCompat.fromHtml(readableHtml, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    private void showFallbackMessage(String message) {
        if (fallbackView != null) fallbackView.setText(message);
    }

    /**
     * The message is inserted into the body markup as is, so it is read as HTML.
     */
    private void showWebMessage(String message) {
        if (webView == null) return;
        String html = "<!doctype html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" " +
                "content=\"width=device-width,initial-scale=1\"></head><body style=\"margin:0;" +
                "display:flex;align-items:center;justify-content:center;min-height:100vh;" +
                "color:#667085;font-size:14px;\">" + message + "</body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", StandardCharsets.UTF_8.name(), null);
    }

    /**
     * Padding is 12dp converted to pixels, for example 36 px at density 3.0; the link movement
     * method makes links in the rendered HTML clickable.
     */
    private static TextView createFallbackView(Context context) {
        TextView view = new TextView(context);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(ContextCompat.getColor(context, R.color.water_text_primary));
        view.setTextSize(14);
        view.setLineSpacing(0, 1.18f);
        view.setVerticalScrollBarEnabled(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setTextIsSelectable(true);
        return view;
    }

    private static FrameLayout.LayoutParams matchParentLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * JavaScript and file and content access are off; a plain WebViewClient makes clicked links
     * load in this WebView instead of being handed to another app.
     */
    private static void configure(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setDefaultTextEncodingName(StandardCharsets.UTF_8.name());
        settings.setLoadWithOverviewMode(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setWebViewClient(new WebViewClient());
    }

    /**
     * A blocking GET run on the worker thread; any status outside 200 to 299, for example 304 or
     * 404, becomes an IOException.
     */
    private static String requestPolicy() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(POLICY_URL).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "text/html");
            connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
            int statusCode = connection.getResponseCode();
            if (statusCode < HttpURLConnection.HTTP_OK
                    || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IOException("Privacy policy request failed: HTTP " + statusCode);
            }
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on failure, after try-with-resources has closed the stream.
            connection.disconnect();
        }
    }

    /**
     * The field is cleared before teardown, so a second call or a later renderPolicy finds no
     * WebView; errors during teardown are logged, not thrown, so destroy and switchToFallback
     * still complete.
     */
    private void destroyWebView() {
        WebView view = webView;
        webView = null;
        if (view == null) return;
        try {
            if (container != null) container.removeView(view);
            view.stopLoading();
            view.loadUrl("about:blank");
            view.setWebViewClient(null);
            view.destroy();
        } catch (Throwable error) {
            Log.w(TAG, "Unable to destroy system WebView cleanly", error);
        }
    }
}

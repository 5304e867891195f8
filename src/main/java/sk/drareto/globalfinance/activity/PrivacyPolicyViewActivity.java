/*
 * Displays a bundled HTML privacy policy in a WebView behind a loading dialog. onCreate asks
 * WebClient to load the page, and WebClient returns a future that completes when the WebView
 * reports full progress. The dialog is dismissed when that future completes. A touch listener pins
 * horizontal movement to the point where each gesture started, so the page only scrolls
 * vertically.
 */
package sk.drareto.globalfinance.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import sk.drareto.commons.concurrent.BasicCompletableFuture;
import sk.drareto.globalfinance.R;

/**
 * Activity for loading privacy policy - currently embedded in the app.
 */
public class PrivacyPolicyViewActivity extends AppCompatActivity {
    private static final String PRIVACY_PAGE_URL = "file:///android_asset/html/privacy_policy/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        ProgressDialog loading  = new ProgressDialog(this);
        loading.setIndeterminate(true);
        // Not cancelable, so the dialog stays up until the page load completes.
        loading.setCancelable(false);
        loading.setMessage(getString(R.string.privacypolicyview_loading_message));
        TextView tvTitle = findViewById(R.id.ab_title);
        View ibBack = findViewById(R.id.nav_back);
        WebView webView = findViewById(R.id.a_privacypolicyview_webview);
        tvTitle.setText(R.string.privacypolicyview_title);
        ibBack.setOnClickListener(v -> onBackPressed());

        loading.show();
        new WebClient().loadWebPage(webView, PRIVACY_PAGE_URL)
            .whenComplete((o, t) -> loading.dismiss());

        webView.setOnTouchListener(new DisableHorizontalScrollInterceptor());
    }

    private static class WebClient extends WebChromeClient {
        /**
         * Holds one pending future per WebView. An entry exists from loadWebPage until that view's
         * progress reaches 100.
         */
        private final Map<WebView, BasicCompletableFuture<Void>> loadFutureMap;

        public WebClient() {
            loadFutureMap = new HashMap<>();
        }

        /**
         * Rejects a second load for a WebView while its first load is pending. The future is
         * registered before loadUrl so the progress callback can find it, and this client installs
         * itself on the view to receive that progress.
         */
        public synchronized BasicCompletableFuture<Void> loadWebPage(WebView webView, String url) {
            if (loadFutureMap.containsKey(webView)) {
                throw new IllegalStateException("Operation already in progress");
            }

            BasicCompletableFuture<Void> loadFuture = new BasicCompletableFuture<>();
            loadFutureMap.put(webView, loadFuture);

            webView.setWebChromeClient(this);
            webView.loadUrl(url);
            return loadFuture;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress 100 ends the load. The entry is removed before completing, so a later load
            // for the same view is allowed and repeated 100 reports do nothing.
            if (newProgress == 100) {
                BasicCompletableFuture<Void> future = loadFutureMap.remove(view);
                if (future != null) {
                    future.complete(null);
                }
            }
        }
    }

    /**
     * {@link android.view.View.OnTouchListener} interceptor used for disabling horizontal scroll in {@link WebView}.
     * Resets the X coordinate of move, up and cancel events back to where the gesture started.
     */
    private static class DisableHorizontalScrollInterceptor implements View.OnTouchListener {
        /**
         * X position of the last ACTION_DOWN, reused for the rest of the same gesture.
         */
        float m_downX;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(final View v, final MotionEvent event) {
                v.performClick();

                // Events with more than one pointer are consumed and never reach the WebView, so
                // two-finger gestures such as pinch are blocked.
                if (event.getPointerCount() > 1) {
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_downX = event.getX();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        // Replacing X with the down position leaves the WebView no horizontal
                        // travel to see. For example, a drag from x 100 to x 180 arrives as
                        // staying at x 100 while only Y changes.
                        event.setLocation(m_downX, event.getY());
                        break;
                }

                // Returning false lets the WebView handle the adjusted event itself.
                return false;
        }
    }
}

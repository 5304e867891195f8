/*
 * Hosts an external insurance form in a WebView. onCreate reads the "name", "url" and "id" extras
 * and puts the name in the title bar. It appends a token query built from the saved user's
 * ClientID, or a reset flag, and records a per-form preference. A blocking progress dialog follows
 * page progress. Downloads started by the page go to the system DownloadManager with the page's
 * cookies. Back asks for confirmation before the activity finishes.
 */
package sk.drareto.globalfinance.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.UserObject;

public class InsuranceActivity extends BaseActivity
{
    private WebView webview;
    private ProgressDialog mProgressDialog;
    /**
     * The default form address is replaced by the "url" extra whenever extras exist. The query
     * string is appended in onCreate.
     */
    private String url = "https://insurance.example/formularint/ostatne/";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);

        Bundle extras = getIntent().getExtras();

        TextView title = findViewById(R.id.ab_title);
        // Pipe separators in the name become dashes, for example "A|B" becomes "A - B".
        title.setText(extras.getString("name").replace("|", " - "));

        final ImageView navBack = findViewById(R.id.nav_back);
        // The back icon is replaced by a close icon, but a click still goes through onBackPressed,
        // so the confirmation dialog appears.
        navBack.setImageResource(R.drawable.icon_close);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mProgressDialog = new ProgressDialog(this);
        // Cannot be cancelled by the user. It closes at 100 % progress or in onPageFinished.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Načítavam");
        mProgressDialog.show();

        this.webview = findViewById(R.id.webView);
        this.webview.setBackgroundColor(Color.TRANSPARENT);
        this.webview.setWebViewClient(new CustomWebViewClient());
        this.webview.getSettings().setDefaultTextEncodingName("utf-8");

        // JavaScript is enabled for every page this WebView loads.
        this.webview.getSettings().setJavaScriptEnabled(true);
        // Passing true also clears disk-cached files, so form resources are fetched again each
        // time the screen opens.
        this.webview.clearCache(true);
        this.webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                super.onProgressChanged(view, progress);

                // Any progress below 100 shows the dialog again, so each navigation inside the
                // form blocks the screen until that page completes.
                if(progress == 100) {
                    if(mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } else {
                    mProgressDialog.show();
                }
            }
        });

        UserObject user = getSavedUser();

        if (extras != null) {
            url = extras.getString("url");
        }

        // The query assumes the URL has none yet. An empty ClientID gives
        // "?reset_form=1&icltoken=" with an empty token. Otherwise ".../form/" with ClientID "123"
        // becomes ".../form/?icltoken=123".
        if(Helper.isStringEmpty(user.ClientID)) {
            url = url + "?reset_form=1&icltoken=";
        } else {
            url = url + "?icltoken=" + user.ClientID;
        }

        webview.loadUrl(url);

        // Stores 1 under "form_" plus the id, for example id "7" gives key "form_7". This happens
        // when loading starts, not when the form is completed.
        this.sharedData.setPrefInt(this.getApplicationContext(), "form_" + extras.getString("id"), 1);

        this.webview.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // The request targets the URL the WebView hands over for the download, not the
                // form URL.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setMimeType(mimetype);

                // The page's cookies and User-Agent are forwarded so the download runs in the same
                // session as the form.
                String cookies = CookieManager.getInstance().getCookie(url);

                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Sťahujem súbor ...");
                // The file name is guessed twice with identical arguments, so the notification
                // title and the saved file name match.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saved in the public Downloads directory, and the notification stays visible
                // after completion.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);

                Toast.makeText(getApplicationContext(), "Sťahujem súbor ...", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Keeps all navigation inside this WebView and closes the progress dialog when a page
     * finishes.
     */
    private class CustomWebViewClient extends WebViewClient
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }


        @SuppressWarnings("deprecation")
        @Override
        public void onPageFinished(WebView view, String url) {
            // A second way to close the dialog, alongside onProgressChanged: whichever fires first
            // closes it.
            if(mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            super.onPageFinished(view, url);
        }

        private void animate(WebView view) {
            view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the link itself instead of handing it to
            // another app.
            return false;
        }

    }


    @Override
    public void onBackPressed() {
        // Leaving asks for confirmation, and the dialog cannot be dismissed by tapping outside.
        // "Yes" finishes the activity and "no" only closes the dialog. The message points the user
        // to the form's own back button for going back within the form.
        new AlertDialog.Builder(this)
                .setMessage("Skutočne chcete opustiť prácu vo formulári? Ak sa chcete vrátiť späť len v práci s poistením použite tlačítko späť v spodnej časti formuláru.")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            finish();
                    }
                }).setNegativeButton(getString(R.string.no), null).show();
    }
}

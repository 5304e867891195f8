/*
 * Shows one contract's detail as HTML fetched from the server. onCreate reads the "id" extra,
 * shows the shared loading indicator and enqueues an asynchronous Retrofit request. The callback
 * either renders the returned HTML in the WebView or hides the WebView. Every outcome, including
 * network failure, ends by hiding the loader.
 */
package sk.drareto.globalfinance.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.ProductDetailObjectResponse;

public class ContractDetailActivity extends BaseActivity
{
    /**
     * Taken from the "id" extra. It stays null when the intent carries no extras and is then
     * passed to the request unchanged.
     */
    private String ContractID;
    private WebView webview;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_detail);

        TextView title = findViewById(R.id.ab_title);
        title.setText(getString(R.string.ab_title_contract_detail));

        final View navBack = findViewById(R.id.nav_back);
        setTouchListener(navBack);
        navBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.ContractID = extras.getString("id");
        }

        // Shown before the request is enqueued. Both onResponse branches and onFailure call
        // loading.hide(), so it is closed on every path.
        this.loading.show();

        Call<ProductDetailObjectResponse> call = methods.getProductDetail(this.ContractID);
        call.enqueue(new Callback<ProductDetailObjectResponse>() {
            @Override
            public void onResponse(Call<ProductDetailObjectResponse> call, Response<ProductDetailObjectResponse> response) {
                // Every status code, successful ones included, goes to checkResponseCode before
                // the body is read.
                checkResponseCode(response.code());

                if (response.isSuccessful()) {
                    // The body's data.HTML is an HTML string that is rendered as it is.
                    String data = response.body().data.HTML;
                    webview = findViewById(R.id.webView);
                    webview.setBackgroundColor(Color.TRANSPARENT);
                    webview.getSettings().setDefaultTextEncodingName("utf-8");
                    // With a null base URL the WebView treats the content as about:blank. The MIME
                    // type and encoding arguments make it decode the string as UTF-8 HTML.
                    webview.loadDataWithBaseURL(null, data, "text/html","UTF-8", null);
                } else {
                    // The field is assigned only inside this callback, so each branch looks the
                    // view up before using it.
                    webview = findViewById(R.id.webView);
                    ContractDetailActivity.this.webview.setVisibility(View.GONE);
                }

                loading.hide();
            }

            @Override
            public void onFailure(Call<ProductDetailObjectResponse> call, Throwable t) {
                // Network and conversion errors arrive here instead of in onResponse, and the
                // WebView is left as the layout defines it.
                Helper.retroError(getApplicationContext(), t);
                loading.hide();
            }
        });

    }
}

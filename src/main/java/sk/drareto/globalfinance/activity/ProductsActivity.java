/*
 * Shows the product groups returned by the API in an expandable list, with a back button in the
 * action bar. onCreate shows the shared loading indicator and starts an asynchronous request. The
 * adapter is built only inside the success branch of the callback, so the list stays empty until a
 * successful reply arrives. The loading indicator is hidden on every outcome, whether the response
 * succeeds, fails with a code or the call itself fails.
 */
package sk.drareto.globalfinance.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.adapters.ProductsAdapter;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.ProductGroupObject;
import sk.drareto.globalfinance.classes.objects.ProductGroupObjectResponse;

public class ProductsActivity extends BaseActivity {

    /**
     * Replaced whole by the response data on success. No adapter is attached before that, so this
     * initial empty list is never displayed.
     */
    List<ProductGroupObject> productObjects = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        ((TextView)findViewById(R.id.ab_title)).setText(getString(R.string.ab_title_produts));

        setTouchListener(findViewById(R.id.nav_back));
        findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loading.show();

        methods.getProducts().enqueue(new Callback<ProductGroupObjectResponse>() {
            @Override
            public void onResponse(Call<ProductGroupObjectResponse> call, Response<ProductGroupObjectResponse> response) {
                // Called with every response code, including error codes, before the body is read.
                checkResponseCode(response.code());
                if(response.isSuccessful()){
                    productObjects = response.body().data;
                    ExpandableListView listView = findViewById(R.id.products);
                    ProductsAdapter adapter = new ProductsAdapter(productObjects, ProductsActivity.this, listView);
                    // A null indicator removes the default expand/collapse arrow from each group
                    // row.
                    listView.setGroupIndicator(null);
                    listView.setAdapter(adapter);

                }
                // Reached on both the success and the error-code path, so the indicator never
                // stays up after a reply.
                loading.hide();
            }

            @Override
            public void onFailure(Call<ProductGroupObjectResponse> call, Throwable t) {
                Helper.retroError(getApplicationContext(), t);
                loading.hide();
            }
        });
    }

}

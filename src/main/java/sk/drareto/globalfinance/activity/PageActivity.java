/*
 * Pages through a server-provided list of pages in a ViewPager, with a header showing the current
 * title and coloured links to the neighbouring pages. onCreate fetches the page list. When the
 * listing extra is 1 it also fetches product groups before building the pager, so each fragment is
 * created with both lists in place. setPager builds the adapter and jumps to the requested page,
 * and setFragment keeps the title and the prev/next links in step with every page change. The
 * activity also builds its own API client and loading dialog, and has a session check that logs
 * the user out on an unauthorized response.
 */
package sk.drareto.globalfinance.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.SharedData;
import sk.drareto.globalfinance.classes.api.IApiMethods;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;
import sk.drareto.globalfinance.classes.objects.PageObject;
import sk.drareto.globalfinance.classes.objects.PageObjectResponse;
import sk.drareto.globalfinance.classes.objects.ProductGroupObject;
import sk.drareto.globalfinance.classes.objects.ProductGroupObjectResponse;
import sk.drareto.globalfinance.classes.objects.SaveObject;
import sk.drareto.globalfinance.classes.objects.UserObject;
import sk.drareto.globalfinance.fragments.ScreenSlidePageFragment;

public class PageActivity extends FragmentActivity {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private List<PageObject> data = new ArrayList<>();
    /**
     * Stays empty unless listing is 1 and the product request succeeds.
     */
    private List<ProductGroupObject> productObjects = new ArrayList<>();
    /**
     * Copied from the intent. The value 1 means product groups are fetched and passed to every
     * page fragment.
     */
    private int listing = 0;

    public SharedData sharedData = new SharedData();
    public IApiMethods methods;
    public ProgressDialog loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        methods = ServiceGenerator.generate(Consts.API_URL, getApplicationContext())
                .create(IApiMethods.class);

        Intent intent = getIntent();
        // Start page index, 2 when the extra is absent. setFragment reads data.get at this index,
        // so it must be below the number of pages returned.
        final int defaultPos = intent.getIntExtra("id", 2);
        listing = intent.getIntExtra("listing", 0);

        loading  = new ProgressDialog(this);
        loading.setIndeterminate(true);
        // Cancelable, so the user can dismiss the dialog while the requests are still running.
        loading.setCancelable(true);
        loading.setMessage(getString(R.string.loading_data_text));
        loading.show();

        methods.getPageList().enqueue(new Callback<PageObjectResponse>() {
            @Override
            public void onResponse(Call<PageObjectResponse> call, Response<PageObjectResponse> response) {
                if (response.isSuccessful()) {
                    data = response.body().data;
                    if (listing == 1) {
                        // The product request is chained inside the page response so the pager is
                        // built only after both lists are known.
                        methods.getProducts().enqueue(new Callback<ProductGroupObjectResponse>() {
                            @Override
                            public void onResponse(Call<ProductGroupObjectResponse> call, Response<ProductGroupObjectResponse> response) {
                                // Only the product response is passed to checkResponseCode. An
                                // unsuccessful product response hides the dialog without building
                                // the pager.
                                checkResponseCode(response.code());
                                if (response.isSuccessful()) {
                                    productObjects = response.body().data;

                                    setPager(defaultPos);
                                }
                                loading.hide();
                            }

                            @Override
                            public void onFailure(Call<ProductGroupObjectResponse> call, Throwable t) {
                                Helper.retroError(getApplicationContext(), t);
                                loading.hide();
                            }
                        });
                    } else {
                        setPager(defaultPos);
                        loading.hide();
                    }
                } else {
                    // An unsuccessful page response builds no pager and only hides the dialog.
                    loading.hide();
                }
            }

            @Override
            public void onFailure(Call<PageObjectResponse> call, Throwable t) {
                Helper.retroError(getApplicationContext(), t);
                loading.hide();
            }
        });

        findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Must run after data is filled, because the adapter count and the header both read data.
     */
    private void setPager(int position) {
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(position);
        // setCurrentItem runs before the page listener is attached, so the header for the first
        // page has to be set here directly.
        setFragment(position);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                setFragment(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
    }

    /**
     * Rebuilds the header for a position. The prev link shows only when position > 0, and the next
     * link only when position + 1 < data.size(). For example, with 3 pages at position 2, prev
     * shows page 1's title and next is hidden. Link colours come from each page's page_color
     * string, which Color.parseColor must accept.
     */
    public void setFragment(final int position) {
        TextView textTitle = findViewById(R.id.ab_title);
        final TextView prev = findViewById(R.id.prev);
        final TextView next = findViewById(R.id.next);

        if (position > 0) {
            prev.setVisibility(View.VISIBLE);
            PageObject prevPage = data.get(position - 1);
            prev.setText("< " + prevPage.page_title);
            prev.setTextColor(Color.parseColor(prevPage.page_color));
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving the pager also fires onPageSelected, so setFragment runs twice with
                    // the same position and repeats the same updates.
                    mPager.setCurrentItem(position - 1);
                    setFragment(position - 1);
                }
            });
        } else {
            prev.setVisibility(View.GONE);
        }

        if (position + 1 < data.size()) {
            next.setVisibility(View.VISIBLE);
            PageObject nextPage = data.get(position + 1);
            next.setText(nextPage.page_title + " >");
            next.setTextColor(Color.parseColor(nextPage.page_color));
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position + 1);
                    setFragment(position + 1);
                }
            });
        } else {
            next.setVisibility(View.GONE);
        }
        textTitle.setText(data.get(position).page_title);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the dialog when the activity pauses, even if a request is still running; a
        // later callback then only calls hide on it.
        if (loading != null) {
            loading.dismiss();
        }
    }

    /**
     * Pages are created on demand from data plus the current productObjects and listing, and
     * getCount follows data.size().
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new ScreenSlidePageFragment(data.get(position), productObjects, listing);
        }

        @Override
        public int getCount() {
            return data.size();
        }
    }

    /**
     * Reads the user stored as JSON under the key User. When nothing parses or ClientID is empty,
     * it returns a new UserObject, so callers never receive null.
     */
    public UserObject getSavedUser() {
        Gson gson = new Gson();
        UserObject userObject = gson.fromJson(SaveObject.getObject(this, "User"), UserObject.class);

        if (userObject == null || Helper.isStringEmpty(userObject.ClientID)) {
            userObject = new UserObject();
        }

        return userObject;
    }

    /**
     * On HTTP 401 it clears the saved user, the is_logged flag and the token. It then opens the
     * login screen with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity. Any other code is
     * ignored.
     */
    protected void checkResponseCode(int code) {
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            SaveObject.saveObject(getApplicationContext(), "User", new UserObject());
            sharedData.setPrefInt(getApplicationContext(), "is_logged", 0);
            sharedData.setPrefString(getApplicationContext(), "token", "");

            Intent intent = new Intent(this, LoginScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}

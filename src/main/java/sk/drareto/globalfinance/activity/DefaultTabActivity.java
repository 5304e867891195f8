/*
 * Main tabbed screen. onCreate runs the availability check, subscribes the device to the "all"
 * messaging topic and builds five icon tabs whose content descriptions also serve as screen
 * titles. The tabs and a ViewPager fed by PagerAdapter are kept in step in both directions. An
 * intent extra picks the starting tab. Back walks the pages leftward. onResume jumps to page 3
 * once after another screen sets the "addCard" preference to 1.
 */
package sk.drareto.globalfinance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.adapter.PagerAdapter;
import sk.drareto.globalfinance.classes.SharedData;
import sk.drareto.globalfinance.classes.api.CheckAvailable;

public class DefaultTabActivity extends BaseActivity {

    /**
     * Kept as a field because onBackPressed and onResume move the pager after onCreate has
     * finished.
     */
    ViewPager viewPager;
    /**
     * Becomes true only at the end of onCreate. onResume touches the pager only while it is true.
     */
    Boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        new CheckAvailable().check(this);

        // The subscription request runs on every creation of this screen.
        FirebaseMessaging.getInstance().subscribeToTopic("all");

        TextView title = findViewById(R.id.ab_title);
        title.setText("Acme Capital");

        final View navBack = findViewById(R.id.nav_back);
        navBack.setVisibility(View.GONE);

        TabLayout tabLayout = findViewById(R.id.tab_layout);

        // Tab order matters: position 3 is where onResume jumps for "addCard". Each tab's content
        // description is copied into the title bar when the tab is selected.
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_slide_not_logged_01).setContentDescription("Acme Capital"));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_slide_not_logged_03).setContentDescription("Aktuality"));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_slide_not_logged_02).setContentDescription("Online poistenie"));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_slide_not_logged_04).setContentDescription("Moja peňaženka"));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_tab).setContentDescription("Menu"));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.pager);

        // The adapter receives the tab count (5) so the pager has one page per tab.
        final PagerAdapter adapter = new PagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);
        // Swiping moves the tab indicator through this listener, and the tab listener below moves
        // the pager on a tap.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                TextView title = findViewById(R.id.ab_title);
                // The header text is the tab's content description, so renaming a tab changes the
                // title as well.
                title.setText(tab.getContentDescription());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The "defaultSelectedTab" extra defaults to 0 and must lie between 0 and 4, the positions
        // of the five tabs.
        int defaultSelectedTab = getIntent().getIntExtra("defaultSelectedTab", 0);
        // For any other tab this fires onTabSelected, which moves the pager and sets the title.
        // Tab 0 is already selected, so selecting it counts as a reselect and the title set above
        // stays.
        tabLayout.getTabAt(defaultSelectedTab).select();

        loaded = true;
    }

    @Override
    public void onBackPressed() {
        // Steps one page to the left without animation, for example from page 3 to page 2.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, false);
        } else {
            // On the first page, relaunches this activity with CLEAR_TOP and finishes the current
            // instance.
            Intent i = new Intent(this, DefaultTabActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("addCard",loaded.toString());
        if(loaded) {
            // A one-shot signal: the preference is reset to 0 before the pager switches to page 3,
            // so each time the preference is set yields one jump.
            if (SharedData.getFromPrefInt(getApplicationContext(), "addCard", 0) == 1) {
                sharedData.setPrefInt(getApplicationContext(), "addCard", 0);
                this.viewPager.setCurrentItem(3);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}

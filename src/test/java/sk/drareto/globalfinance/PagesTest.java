/*
 * Runs Robolectric tests for the paged info screen that opens from a banner. Each test logs in,
 * taps a banner on the logged-in home tab and builds the page screen from the intent that tap
 * started. It then waits for the pager's adapter and reads page fragments' views through that
 * adapter. The action bar title and the prev/next links must follow the pager's current page. The
 * shared controller field lets the rotation test recreate the same screen the helper opened and
 * reach its fragment manager.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.PageActivity;

/** Info pages. */
public class PagesTest extends AppTestBase {

    /**
     * Set by openFromBanner and read by rebuiltPageIsSetUpAgain, so that test must call the helper
     * first or this stays null.
     */
    private ActivityController<PageActivity> pages;

    private static TextView view(Activity a, int id) { return a.findViewById(id); }

    /** The view of the pager's page at position. */
    private static View page(Activity a, int position) {
        ViewPager pager = a.findViewById(R.id.pager);
        // The cast assumes a fragment-based adapter, and the page's view is read at once, so the
        // page must already have been created; otherwise getView gives null and the caller's
        // findViewById fails.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** Clicks the logged-in home tab's banner and opens the page screen it asks for. */
    private Activity openFromBanner(int banner) {
        logIn("jan.novak", "Heslo123");
        Activity main = Robolectric.buildActivity(DefaultTabActivity.class).setup().get();
        main.findViewById(banner).performClick();
        // The banner click only records an intent; building the page screen from nextStarted()
        // replays it, so the screen gets whatever the click put in that intent.
        pages = Robolectric.buildActivity(PageActivity.class, nextStarted()).setup();
        Activity a = pages.get();
        // The pager and its adapter can appear after setup() returns, so every test waits for both
        // before touching a page.
        assertTrue(waitUntil(() -> a.findViewById(R.id.pager) != null && ((ViewPager) a.findViewById(R.id.pager)).getAdapter() != null));
        return a;
    }

    /**
     * Banner 01 opens on page 0: with no earlier page the prev link is gone, and next names the
     * following page with a trailing arrow; after one tap on next both links shift by one page.
     */
    @Test
    public void bannerPageShowsLinksProductsAndNextMovesThePager() {
        Activity a = openFromBanner(R.id.logged_button_01);
        assertEquals("Sporenie", view(a, R.id.ab_title).getText().toString());
        assertEquals(View.GONE, view(a, R.id.prev).getVisibility());
        assertEquals("Lízing >", view(a, R.id.next).getText().toString());
        assertEquals(Color.parseColor("#1565C0"), view(a, R.id.next).getCurrentTextColor());
        ExpandableListView products = page(a, 0).findViewById(R.id.products);
        // One product group here, and row 0 of the list is that group's heading row.
        assertEquals(1, products.getExpandableListAdapter().getGroupCount());
        assertEquals("Sporenie a investovanie", ((TextView) products.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // An empty page description is hidden rather than shown blank.
        assertEquals(View.GONE, page(a, 0).findViewById(R.id.page_description).getVisibility());
        assertEquals("+421 900 000 000", ((TextView) page(a, 0).findViewById(R.id.hotline_button_text)).getText().toString());

        view(a, R.id.next).performClick();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Lízing", view(a, R.id.ab_title).getText().toString());
        assertEquals("< Sporenie", view(a, R.id.prev).getText().toString());
        assertEquals(Color.parseColor("#C62828"), view(a, R.id.prev).getCurrentTextColor());
        assertEquals("Poistenie >", view(a, R.id.next).getText().toString());
    }

    /**
     * Banner 05 lands on position 4, the mortgage page; one tap on next reaches position 5, the
     * last page.
     */
    @Test
    public void mortgagePageOpensEstimateAppAndLastPageHasNoNextLink() {
        Activity a = openFromBanner(R.id.logged_button_05);
        assertEquals("Hypotéky", view(a, R.id.ab_title).getText().toString());
        // no HYPOTEKY products for this client: the list and its title are hidden
        assertEquals(View.GONE, page(a, 4).findViewById(R.id.products).getVisibility());
        assertEquals(View.GONE, page(a, 4).findViewById(R.id.title_list).getVisibility());
        page(a, 4).findViewById(R.id.reality_button).performClick();
        // The shadow's queue is read directly because the estimate button starts a store VIEW
        // intent, not a screen of this app.
        Intent estimate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, estimate.getAction());
        assertEquals("market://details?id=sk.sotec.winnersreality", estimate.getDataString());

        view(a, R.id.next).performClick();
        // On the last page there is nowhere to go, so next is hidden, and the estimate button
        // belongs only to the mortgage page.
        assertEquals(View.GONE, view(a, R.id.next).getVisibility());
        assertEquals(View.GONE, page(a, 5).findViewById(R.id.reality_button).getVisibility());
    }

    @Test
    public void rebuiltPageIsSetUpAgain() {
        openFromBanner(R.id.logged_button_01);
        // recreate() destroys the screen and builds a new instance, so the pager and adapter must
        // be waited for again.
        Activity a = pages.recreate().get(); // a rotation
        assertTrue(waitUntil(() -> ((ViewPager) a.findViewById(R.id.pager)).getAdapter() != null));
        ViewPager pager = a.findViewById(R.id.pager);
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        FragmentManager fm = pages.get().getSupportFragmentManager();
        // Detach then attach drops and rebuilds the page's view while keeping the same fragment,
        // so the checks below prove the list, description and hotline are filled again on a fresh
        // view, not only on first creation.
        fm.beginTransaction().detach(f).commitNow(); // the page keeps its fragment, not its view
        fm.beginTransaction().attach(f).commitNow();
        ExpandableListView products = f.getView().findViewById(R.id.products);
        assertEquals(1, products.getExpandableListAdapter().getGroupCount());
        assertEquals(View.GONE, f.getView().findViewById(R.id.page_description).getVisibility());
        assertEquals("+421 900 000 000", ((TextView) f.getView().findViewById(R.id.hotline_button_text)).getText().toString());
    }
}

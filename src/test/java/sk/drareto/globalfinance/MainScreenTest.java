/*
 * Exercises the main tab screen. Selecting a tab moves the pager and the action bar title, back
 * steps to the previous tab, and an intent extra or the addCard preference picks the starting tab.
 * The home tab differs for logged-out and logged-in users, and the menu tab lists different items
 * for each, every item opening its screen. Both logout paths clear the token, the login flag and
 * the client data. The helpers click menu rows by position, so row order matters.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sk.drareto.globalfinance.activity.*;
import sk.drareto.globalfinance.classes.SharedData;
import sk.drareto.globalfinance.fragments.tabs.*;

/** Main screen, home tab and menu tab. */
public class MainScreenTest extends AppTestBase {

    private ActivityController<DefaultTabActivity> main(Intent intent) {
        // setup takes the screen through create, start and resume, so its tabs and pages exist on
        // return.
        return Robolectric.buildActivity(DefaultTabActivity.class, intent).setup();
    }

    private void assertStarted(Class<?> screen, Intent started) {
        // Compares by class name, since the started intent identifies the screen only through its
        // component.
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /** Clicks each menu item but the last (logout) and checks the screen it opens. */
    private void assertRoutes(Activity a, Class<?>... screens) {
        // Row i must open screens[i]. The rows must already be laid out, so call menu() first.
        ListView list = a.findViewById(R.id.sliding_menu);
        for (int i = 0; i < screens.length; i++) {
            list.getChildAt(i).performClick();
            assertStarted(screens[i], nextStarted());
        }
    }

    /** Opens the menu tab and returns its items' titles. */
    private List<String> menu(Activity a) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(4).select();
        ListView list = a.findViewById(R.id.sliding_menu);
        // ListView lays out its rows only after the tab switch, so this wait keeps the rows from
        // being read early; it expects every row to be a child, which holds only while all rows
        // fit on screen.
        waitUntil(() -> list.getChildCount() == list.getAdapter().getCount());
        List<String> items = new ArrayList<>();
        // Reads each row's title view in adapter order.
        for (int i = 0; i < list.getChildCount(); i++) items.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return items;
    }

    @Test
    public void fiveTabsShowTheirPagesAndTitlesAndBackStepsBack() {
        Activity a = main(null).get();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        ViewPager pager = a.findViewById(R.id.pager);
        List<String> titles = Arrays.asList("Acme Capital", "Aktuality", "Online poistenie", "Moja peňaženka", "Menu");
        Class<?>[] pages = {HomePageFragment.class, NewsPageFragment.class, FormsPageFragment.class, WalletPageFragment.class, MenuPageFragment.class};
        // Tabs 0 to 4 map to the home, news, forms, wallet and menu pages in that order; each pick
        // must move the pager to the same index and set its title.
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            tabs.getTabAt(i).select();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(titles.get(i), text(a, R.id.ab_title));
            // instantiateItem hands back the pager's fragment for that position, so its class
            // shows which page the tab shows.
            assertEquals(pages[i], pager.getAdapter().instantiateItem(pager, i).getClass());
        }
        // Back after visiting the fifth tab lands on the fourth, index 3, and restores its title.
        a.onBackPressed();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Moja peňaženka", text(a, R.id.ab_title));
    }

    @Test
    public void defaultSelectedTabExtraAndAddCardFlagChooseTheTab() {
        ActivityController<DefaultTabActivity> c = main(new Intent(app, DefaultTabActivity.class).putExtra("defaultSelectedTab", 4));
        ViewPager pager = c.get().findViewById(R.id.pager);
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Menu", text(c.get(), R.id.ab_title));
        // A stored addCard of 1 is read on resume. The pager moves to the wallet tab, index 3, and
        // the flag is written back as 0; the -1 default proves the 0 was stored.
        new SharedData().setPrefInt(app, "addCard", 1);
        c.pause().resume();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(0, SharedData.getFromPrefInt(app, "addCard", -1));
    }

    @Test
    public void homeTabLoggedOutOffersLoginAndPages() {
        Activity a = main(null).get();
        // Logged out, the home tab offers a login button and tiles. Tile 02 opens PageActivity
        // with listing 0, whose title arrives asynchronously, hence the wait.
        a.findViewById(R.id.login_button).performClick();
        assertStarted(LoginScreenActivity.class, nextStarted());
        a.findViewById(R.id.menu_icon_02).performClick();
        Intent page = nextStarted();
        assertStarted(PageActivity.class, page);
        assertEquals(0, page.getIntExtra("listing", -1));
        Activity p = Robolectric.buildActivity(PageActivity.class, page).setup().get();
        assertTrue(waitUntil(() -> text(p, R.id.ab_title).equals("Poistenie")));
    }

    @Test
    public void homeTabLoggedInShowsBannersPortfolioAndHotline() {
        logIn("jan.novak", "Heslo123");
        Activity a = main(null).get();
        // Once logged in, the login button is absent from the layout rather than hidden, so
        // findViewById returns null.
        assertNull(a.findViewById(R.id.login_button));
        assertEquals("+421 900 000 000", text(a, R.id.hotline_button_text));
        a.findViewById(R.id.logged_button_05).performClick();
        Intent page = nextStarted();
        assertStarted(PageActivity.class, page);
        // Banner 05 opens page id 4 from listing 1.
        assertEquals(4, page.getIntExtra("id", -1));
        assertEquals(1, page.getIntExtra("listing", -1));
        a.findViewById(R.id.main_portfolio).performClick();
        assertStarted(PortfolioActivity.class, nextStarted());
        a.findViewById(R.id.main_products).performClick();
        assertStarted(ProductsActivity.class, nextStarted());
        a.findViewById(R.id.hotline_button_call).performClick();
        // The hotline button dials the displayed number as a tel: URI.
        assertEquals("tel:+421 900 000 000", nextStarted().getDataString());
    }

    @Test
    public void menuTabLoggedOutListsItemsThatOpenScreens() {
        Activity a = main(null).get();
        // Logged out there are five rows and no logout row, so assertRoutes checks every one.
        assertEquals(Arrays.asList("Home", "Klientská zóna", "Ochrana osobných údajov", "Pobočky", "Informácie o aplikácii"), menu(a));
        assertRoutes(a, DefaultTabActivity.class, LoginScreenActivity.class, PrivacyPolicyViewActivity.class,
                OfficesMapActivity.class, InformationActivity.class);
    }

    @Test
    public void menuTabLoggedInShowsUserAndBothLogoutsClearTheSession() {
        // Runs twice so both logout paths start from a fresh login: pass 0 clicks the ninth menu
        // row, pass 1 the exit button.
        for (int exit = 0; exit < 2; exit++) {
            logIn("jan.novak", "Heslo123");
            Activity a = main(null).get();
            assertEquals(Arrays.asList("Home", "Môj účet", "Moje portfólio", "Všetky produkty", "Ochrana osobných údajov",
                    "Pobočky", "Nastavenia", "Informácie o aplikácii", "Odhlásiť"), menu(a));
            assertEquals("Ján Novák", text(a, R.id.slide_user_name));
            // The eight routes leave out the ninth row, logout, which is handled below.
            assertRoutes(a, DefaultTabActivity.class, UserProfileActivity.class, PortfolioActivity.class, ProductsActivity.class,
                    PrivacyPolicyViewActivity.class, OfficesMapActivity.class, SettingsActivity.class, InformationActivity.class);
            a.findViewById(R.id.location).performClick();
            assertStarted(OfficesMapActivity.class, nextStarted());
            a.findViewById(R.id.information).performClick();
            assertStarted(InformationActivity.class, nextStarted());
            a.findViewById(R.id.slide_user_image).performClick();
            // The user image starts the profile for a result, which Robolectric queues apart from
            // plain starts.
            assertStarted(UserProfileActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);
            if (exit == 1) a.findViewById(R.id.exit).performClick();
            else ((ListView) a.findViewById(R.id.sliding_menu)).getChildAt(8).performClick();
            // Either logout restarts the main screen, finishes this one and empties the session
            // preferences.
            assertStarted(DefaultTabActivity.class, nextStarted());
            assertTrue(a.isFinishing());
            assertEquals("", SharedData.getFromPrefString(app, "token", ""));
            assertEquals(0, SharedData.getFromPrefInt(app, "is_logged", 0));
            assertFalse(SharedData.getFromPrefString(app, "User", "").contains("ClientID"));
        }
    }
}

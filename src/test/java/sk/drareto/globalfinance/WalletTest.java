/*
 * Tests the wallet tab of the tabbed main screen against the stub backend's card data. The first
 * test loads the logged-in user's three cards, filters them through the search box, and opens a
 * card's detail dialog. From that dialog it checks the edit hand-off to the card form. The second
 * test empties the user's cards in the stub and reloads the tab, then checks the add-card banner.
 * It also checks that adding is refused once the user is marked as logged out.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.WalletAddActivity;
import sk.drareto.globalfinance.activity.WalletAddFormActivity;
import sk.drareto.globalfinance.classes.CardDetailObject;
import sk.drareto.globalfinance.classes.SharedData;
import sk.drareto.globalfinance.fragments.tabs.WalletPageFragment;

public class WalletTest extends AppTestBase {

    /**
     * Kept in a field so a test can pause and resume the same activity to make the tab reload.
     */
    private ActivityController<DefaultTabActivity> tabs;

    /** The wallet tab's view, opened as the main screen does with defaultSelectedTab 3. */
    private View walletTab() {
        tabs = Robolectric.buildActivity(DefaultTabActivity.class,
                new Intent(app, DefaultTabActivity.class).putExtra("defaultSelectedTab", 3)).setup();
        // The wallet fragment is found by type among all fragments the tab activity holds, since
        // its tag or position is not relied on.
        return tabs.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WalletPageFragment).findFirst().get().getView();
    }

    private static String title(ListView list, int i) {
        // Builds a fresh row from the adapter with no view to recycle, so the title reflects the
        // adapter's current filtered content at index i.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void cardsSearchAndDetail() {
        logIn("jan.novak", "Heslo123");
        View tab = walletTab();
        ListView list = tab.findViewById(R.id.wallets);
        // Cards load asynchronously, so the test waits for the count instead of asserting at once.
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 3));
        // With cards present, the add banner is hidden and the search bar is shown; the second
        // test checks the reverse.
        assertEquals(View.GONE, tab.findViewById(R.id.wallet_add_image).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.wallet_search_container).getVisibility());

        EditText search = tab.findViewById(R.id.inputSearch);
        search.setText("PERMANENTKA"); // note of card 3
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 1));
        assertEquals("Posilňovňa Sila", title(list, 0));
        search.setText("benzín"); // title of card 2
        // "benzín" matches the title "Benzín+ body" despite the different case, so the filter must
        // ignore case.
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 1 && title(list, 0).equals("Benzín+ body")));

        // The row is built while only card 2 is listed and clicked after the filter is cleared.
        // The detail still shows card 2, so the row's click must stay bound to the card it was
        // built for, not to a list position.
        View row = list.getAdapter().getView(0, null, list);
        search.setText(""); // all cards again
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 3));
        row.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("BP-77881234", ((TextView) d.findViewById(R.id.card_code)).getText().toString());
        assertNotNull(((ImageView) d.findViewById(R.id.card_qr)).getDrawable());
        assertNotNull(((ImageView) d.findViewById(R.id.card_ean)).getDrawable());
        d.findViewById(R.id.card_edit_button).performClick();
        Intent edit = nextStarted();
        assertEquals(WalletAddFormActivity.class.getName(), edit.getComponent().getClassName());
        // The default is true, so a missing extra fails the check instead of passing.
        assertFalse(edit.getBooleanExtra(WalletAddFormActivity.INTENT_KEY_NEWCARD, true));
        CardDetailObject card = edit.getParcelableExtra(WalletAddFormActivity.INTENT_KEY_CARDDETAILS);
        assertEquals(2, card.card.user_card_id);
        assertEquals(4, card.type.user_card_type_id);
    }

    @Test
    public void emptyWalletBannerAndAdding() {
        logIn("jan.novak", "Heslo123");
        View tab = walletTab();
        ListView list = tab.findViewById(R.id.wallets);
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 3));
        // Gson's asList is a live view of the array, so removeIf deletes owner 101's cards from
        // the stub's data itself.
        backend.data().getAsJsonArray("cards").asList().removeIf(c -> c.getAsJsonObject().get("owner").getAsInt() == 101);
        tabs.pause().resume(); // the tab reloads the cards
        assertTrue(waitUntil(() -> tab.findViewById(R.id.wallet_add_image).getVisibility() == View.VISIBLE));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.wallet_add_text).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.wallet_search_container).getVisibility());
        tab.findViewById(R.id.wallet_add_card).performClick();
        assertEquals(WalletAddActivity.class.getName(), nextStarted().getComponent().getClassName());

        // With is_logged set to 0, tapping the banner image must only show the login toast; the
        // null check on the application's started activities confirms nothing was launched.
        new SharedData().setPrefInt(app, "is_logged", 0); // logged out
        tab.findViewById(R.id.wallet_add_image).performClick();
        assertEquals("Pre pridanie karty sa musíte prihlásiť do klientskej zóny", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

/*
 * Tests the portfolio summary, the product list and the contract detail screen against the fake
 * backend from the base class. The portfolio test first checks that without a session the screen
 * closes and sends the user to login. It then logs in and compares client, adviser, children and
 * both money blocks. lines renders a block's rows and expected renders title/amount pairs into the
 * same text, so a whole block is compared in one assertion. The product test follows one contract
 * row through to the detail screen and checks both the request it sends and the HTML shown. The
 * last test makes the product request fail and checks the loading dialog still closes.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import sk.drareto.globalfinance.activity.ContractDetailActivity;
import sk.drareto.globalfinance.activity.LoginScreenActivity;
import sk.drareto.globalfinance.activity.PortfolioActivity;
import sk.drareto.globalfinance.activity.ProductsActivity;

public class PortfolioProductsTest extends AppTestBase {

    /** The rows' "title: value" lines of a circle-line block. */
    private static String lines(LinearLayout block) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < block.getChildCount(); i++)
            b.append(text(block.getChildAt(i), R.id.Text)).append(": ").append(text(block.getChildAt(i), R.id.Value)).append('\n');
        return b.toString();
    }

    @Test
    public void portfolio() {
        PortfolioActivity out = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
        // Opened without a session, the screen finishes at once and starts the login screen.
        assertTrue(out.isFinishing());
        assertEquals(LoginScreenActivity.class.getName(), nextStarted().getComponent().getClassName());

        logIn("jan.novak", "Heslo123");
        PortfolioActivity a = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
        // Data arrives asynchronously; the product area turning visible marks the end of loading.
        assertTrue(waitUntil(() -> a.findViewById(R.id.products).getVisibility() == View.VISIBLE));
        View root = a.getWindow().getDecorView();
        assertEquals("Ján", text(root, R.id.Name));
        assertEquals("Hlavná 12\n811 01 Bratislava", text(root, R.id.Address));
        assertEquals("Ing. Mária Kováčová", text(root, R.id.BP_FullName));
        assertEquals("NBS-204512", text(root, R.id.BP_NBSnumber));
        LinearLayout children = a.findViewById(R.id.childData);
        assertEquals(2, children.getChildCount());
        assertEquals("Zuzana Nováková", text(children.getChildAt(1), R.id.ChildName));
        assertEquals("01.02.2013", text(children.getChildAt(1), R.id.ChildDateOfBirth));
        // The separator follows every child row except the last: shown on row 0, hidden on row 1
        // of two.
        assertEquals(View.VISIBLE, children.getChildAt(0).findViewById(R.id.Separator).getVisibility());
        assertEquals(View.GONE, children.getChildAt(1).findViewById(R.id.Separator).getVisibility());
        // Title/amount pairs in screen order; zero amounts must still appear as rows.
        String[] pay = {"Životné poistenie", "42.5", "Sporenie", "50", "Investície", "0", "Dôchodkové sporenie", "30",
                "Neživotné poistenie", "18.2", "Úvery", "120", "Lízing", "289.9"};
        String[] once = {"Jednorazové sporenie", "0", "Jednorazové investície", "2500", "Ostatné", "0"};
        assertEquals(expected(pay), lines(a.findViewById(R.id.paymentsData)));
        assertEquals(expected(once), lines(a.findViewById(R.id.productsData)));
    }

    private static String expected(String[] pairs) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            b.append(pairs[i]).append(": ").append(String.format("%.2f", Double.parseDouble(pairs[i + 1]))).append(" €\n");
        return b.toString();
    }

    @Test
    public void productsToContract() {
        logIn("jan.novak", "Heslo123");
        ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        ExpandableListView list = a.findViewById(R.id.products);
        assertTrue(waitUntil(() -> list.getExpandableListAdapter() != null));
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // Four groups, group 0 holding four contracts; child 0 of group 1 is the leasing contract.
        assertEquals(4, groups.getGroupCount());
        assertEquals("Sporenie a investovanie", text(groups.getGroupView(0, false, null, list), R.id.title));
        assertEquals("Úvery", text(groups.getGroupView(3, false, null, list), R.id.title));
        assertEquals(4, groups.getChildrenCount(0));
        View child = groups.getChildView(1, 0, true, null, list);
        assertEquals("Finančný lízing osobného auta", text(child, R.id.product));
        assertEquals("LZ-2022-3310", text(child, R.id.contract));
        // The detail button on the child row starts the detail screen, read back through
        // nextStarted().
        child.findViewById(R.id.detail).performClick();

        Intent detail = nextStarted();
        assertEquals(ContractDetailActivity.class.getName(), detail.getComponent().getClassName());
        ContractDetailActivity d = Robolectric.buildActivity(ContractDetailActivity.class, detail).setup().get();
        WebView web = d.findViewById(R.id.webView);
        assertTrue(waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        // The request carries ContractID "C-1005", not the shown number "LZ-2022-3310", so the
        // detail is fetched by the contract's own id rather than its label.
        assertEquals("C-1005", backend.requests("contracts/detail").get(0).fields().get("ContractID"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Finančný lízing osobného auta</h2>"));
    }

    @Test
    public void productsServerErrorClosesLoading() {
        logIn("jan.novak", "Heslo123");
        // A string where the list data belongs makes the fake backend answer this request with an
        // error.
        backend.data().addProperty("productGroups", "broken"); // the server answers with an error
        ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // The dialog is up right after setup and must close on the error path too, or the wait
        // times out.
        assertTrue(a.loading.isShowing());
        assertTrue(waitUntil(() -> !a.loading.isShowing()));
    }
}

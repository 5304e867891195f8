/*
 * Opens the main screen's forms tab, taps the first of three form tiles and starts
 * InsuranceActivity from the intent the app produced, then checks the URL its WebView loads and
 * how back is handled. The URL depends on the session: a logged-in user's client id goes into
 * icltoken, while a logged-out start adds reset_form=1 with an empty token. Back shows a
 * confirmation dialog whose positive button finishes the form and whose negative button keeps it
 * open; WebView downloads are handed to DownloadManager with a toast.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.InsuranceActivity;

/** Online insurance forms. */
public class FormsTest extends AppTestBase {

    /** Opens the forms tab, checks the grid, taps the first form and opens the form screen. */
    private Activity openFirstForm() {
        Activity main = Robolectric.buildActivity(DefaultTabActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        GridView grid = main.findViewById(R.id.forms);
        // The grid is filled after a network answer, so the test waits for its three tiles.
        assertTrue(waitUntil(() -> grid.getChildCount() == 3));
        assertEquals("Cestovné\npoistenie", ((TextView) grid.getChildAt(2).findViewById(R.id.title)).getText().toString());
        grid.getChildAt(0).performClick();
        Intent form = nextStarted();
        assertEquals(InsuranceActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(InsuranceActivity.class, form).setup().get();
    }

    private static WebView web(Activity a) { return a.findViewById(R.id.webView); }

    @Test
    public void formOpensWithClientTokenAndAsksBeforeLeaving() {
        logIn("jan.novak", "Heslo123");
        Activity form = openFirstForm();
        assertEquals("Povinné zmluvné - poistenie", ((TextView) form.findViewById(R.id.ab_title)).getText().toString());
        // icltoken carries the client id stored by the login.
        assertEquals(backend.url() + "formularint/pzp/?icltoken=GF-100101", shadowOf(web(form)).getLastLoadedUrl());
        form.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(form.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(form::isFinishing));
    }

    @Test
    public void loggedOutFormResetsAndDownloadsGoToDownloadManager() {
        Activity form = openFirstForm();
        assertEquals(backend.url() + "formularint/pzp/?reset_form=1&icltoken=", shadowOf(web(form)).getLastLoadedUrl());
        String file = backend.url() + "formularint/pzp/tlacivo.txt";
        // Calls the WebView's download listener directly, as a tapped download link would; one
        // request for the same URI is queued.
        shadowOf(web(form)).getDownloadListener().onDownloadStart(file, "UA", "attachment; filename=\"tlacivo.txt\"", "text/plain", 20);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(file, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("Sťahujem súbor ...", ShadowToast.getTextOfLatestToast());
        form.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs pending main-looper work so that any finish posted by the negative button would
        // have happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isFinishing());
    }
}

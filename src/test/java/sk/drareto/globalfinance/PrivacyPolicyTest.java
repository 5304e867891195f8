/*
 * Follows one menu path to the privacy policy: the fifth tab, then the third row of its sliding
 * menu, which must start the policy viewer. The viewer loads a page bundled in the app's assets
 * and shows a loading dialog until its web view reports full progress.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.PrivacyPolicyViewActivity;

/** Privacy policy. */
public class PrivacyPolicyTest extends AppTestBase {

    @Test
    public void menuItemOpensLocalPolicyPage() throws Exception {
        Activity main = Robolectric.buildActivity(DefaultTabActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(4).select();
        ListView menu = main.findViewById(R.id.sliding_menu);
        // The menu rows appear after the tab is selected, so the test waits for at least three
        // rows before tapping index 2.
        assertTrue(waitUntil(() -> menu.getChildCount() > 2));
        menu.getChildAt(2).performClick();
        Intent intent = nextStarted();
        assertEquals(PrivacyPolicyViewActivity.class.getName(), intent.getComponent().getClassName());

        Activity a = Robolectric.buildActivity(PrivacyPolicyViewActivity.class, intent).setup().get();
        assertEquals("Ochrana osobných údajov", ((TextView) a.findViewById(R.id.ab_title)).getText().toString());
        WebView web = a.findViewById(R.id.a_privacypolicyview_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream page = app.getAssets().open(url.substring(22))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Ochrana osobných údajov</h1>"));
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Progress 100 stands in for the page finishing; the viewer must close its dialog on that
        // value.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(loading.isShowing());
    }
}

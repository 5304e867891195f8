/*
 * Tests the offices map, the office list and the information screen, with geocoding answered by a
 * seeded shadow. The map test waits for four markers, one placed from a geocoded address, and
 * toggles the detail panel with marker and map taps. It then opens the list and filters it by
 * search text. The information test checks the head-office marker, a map tap that asks before
 * launching a geo intent, and the hotline dial intent.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.drareto.globalfinance.activity.InformationActivity;
import sk.drareto.globalfinance.activity.OfficesListActivity;
import sk.drareto.globalfinance.activity.OfficesMapActivity;
import sk.drareto.globalfinance.classes.Consts;

/**
 * Installs the geocoder shadow for every test in this class.
 */
@Config(shadows = OfficesTest.SeededGeocoder.class)
public class OfficesTest extends AppTestBase {

    /** The host's geocoder, seeded here: Robolectric's own answers the app's blocking call with nothing. */
    @Implements(Geocoder.class)
    public static class SeededGeocoder {
        /**
         * Only these two exact strings resolve; any other name gets an empty list.
         */
        static final Map<String, double[]> PLACES = Map.of(
                "Štefánikova trieda 50, Nitra, 949 01", new double[]{48.3097, 18.0863},
                "Vzorová 12, Mesto, 000 00", new double[]{48.1462, 17.1077});

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            if (PLACES.containsKey(name)) {
                Address a = new Address(Locale.ROOT);
                a.setLatitude(PLACES.get(name)[0]);
                a.setLongitude(PLACES.get(name)[1]);
                found.add(a);
            }
            return found;
        }
    }

    private static ViewGroup mapArea(FragmentActivity a) {
        // The test reads markers from this view: each marker is a child of its first LinearLayout,
        // with the Marker as the view's tag.
        return (ViewGroup) ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void officesMapAndList() {
        OfficesMapActivity a = Robolectric.buildActivity(OfficesMapActivity.class).setup().get();
        ViewGroup map = mapArea(a);
        LinearLayout markers = (LinearLayout) map.getChildAt(0);
        // Four offices arrive; the fourth, index 3, gets its position from the seeded geocoder.
        assertTrue(waitUntil(() -> markers.getChildCount() == 4));
        assertEquals("Pobočka Nitra", text(markers.getChildAt(3))); // geocoded address
        assertEquals(48.3097, ((Marker) markers.getChildAt(3).getTag()).getPosition().latitude, 1e-9);
        View panel = a.findViewById(R.id.office), kosice = markers.getChildAt(1);
        // Drawables from one resource share a ConstantState, which lets the test tell whether a
        // marker has the selected background.
        Object selected = app.getDrawable(R.drawable.marker_selected).getConstantState();

        // Taps on one marker alternate the panel: the first shows it with that office's title and
        // address and the selected background, the second hides it, the third shows it again; a
        // tap on the map itself hides it.
        kosice.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Pobočka Košice", text(a.findViewById(R.id.title)));
        assertEquals("Hlavná 88, Košice, 040 01", text(a.findViewById(R.id.address)));
        assertEquals(selected, kosice.getBackground().getConstantState());
        kosice.performClick(); // the same marker again hides it
        assertEquals(View.GONE, panel.getVisibility());
        assertNotEquals(selected, kosice.getBackground().getConstantState());
        kosice.performClick(); // and a third tap shows it again
        assertEquals(View.VISIBLE, panel.getVisibility());
        map.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        kosice.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        a.findViewById(R.id.switch_button).performClick();
        Intent list = nextStarted();
        assertEquals(OfficesListActivity.class.getName(), list.getComponent().getClassName());
        OfficesListActivity l = Robolectric.buildActivity(OfficesListActivity.class, list).setup().get();
        ListView offices = l.findViewById(R.id.offices);
        // The list fills asynchronously, so the adapter may still be null when first read.
        assertTrue(waitUntil(() -> offices.getAdapter() != null && offices.getAdapter().getCount() == 4));
        EditText search = l.findViewById(R.id.inputSearch);
        // Each term must narrow the list to one office: an upper-case name fragment, a lower-case
        // street and a lower-case city. Matching therefore ignores case and also looks at the
        // address.
        String[][] found = {{"CENTRÁLA", "Global Finance – centrála"}, {"hlavná", "Pobočka Košice"}, {"nitra", "Pobočka Nitra"}};
        for (String[] f : found) {
            search.setText(f[0]);
            assertTrue(f[0], waitUntil(() -> offices.getAdapter().getCount() == 1
                    && text(offices.getAdapter().getView(0, null, offices).findViewById(R.id.title)).equals(f[1])));
        }
        // Clearing the text brings back all four offices.
        search.setText("");
        assertTrue(waitUntil(() -> offices.getAdapter().getCount() == 4));
    }

    @Test
    public void informationHeadOfficeAndHotline() {
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        ViewGroup map = mapArea(a);
        LinearLayout markers = (LinearLayout) map.getChildAt(0);
        assertEquals(1, markers.getChildCount());
        assertEquals("Bratislava - Centrála", text(markers.getChildAt(0)));
        // Tapping the map only opens a confirmation dialog; nothing starts until its positive
        // button is pressed.
        map.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(shadowOf(app).peekNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent maps = nextStarted();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The geo URI holds the second seeded address's coordinates, with that address as the
        // label, so the head office is placed by geocoding.
        assertEquals("geo:0,0?q=48.1462,17.1077(Vzorová 12, Mesto, 000 00)", maps.getDataString());

        assertEquals(Consts.HOTLINE_NUMBER, text(a.findViewById(R.id.hotline_button_text)));
        // ACTION_DIAL opens the dialer with the number instead of placing the call.
        a.findViewById(R.id.hotline_button_call).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + Consts.HOTLINE_NUMBER, dial.getDataString());
    }
}

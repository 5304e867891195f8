/*
 * Information screen with back navigation, a map and hotline buttons. The map loads
 * asynchronously. onMapReady geocodes a fixed address through Helper, places a marker, zooms to it
 * and installs MapOpenCallback. A tap on the map asks for confirmation, then Helper.openMap opens
 * external maps at the same coordinates. The three hotline views are passed together to
 * setHotlineButton.
 */
package sk.drareto.globalfinance.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Helper;

public class InformationActivity extends BaseActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        TextView title = findViewById(R.id.ab_title);
        TextView hotlineTextView = findViewById(R.id.hotline_button_text);
        ImageView hotlineCallView = findViewById(R.id.hotline_button_call);
        ImageView hotlineMessageView = findViewById(R.id.hotline_button_message);
        final View navBack = findViewById(R.id.nav_back);

        title.setText(R.string.ab_title_information);

        setTouchListener(navBack);
        navBack.setOnClickListener((View v) -> { onBackPressed(); });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map fragment is optional in the layout. When it is absent, no map callback is
        // registered and the rest of the screen still works.
        if(mapFragment != null) mapFragment.getMapAsync(this::onMapReady);

        setHotlineButton(hotlineTextView, hotlineCallView, hotlineMessageView);
    }

    @SuppressWarnings("MissingPermission")
    public void onMapReady(GoogleMap map) {
        String address = "Vzorová 12, Mesto, 000 00";
        // The marker, the camera and the click callback all use this value, so geocoding must
        // yield a non-null position.
        LatLng position = Helper.getLocationFromAddress(this, address);

        map.addMarker(new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                .flat(true)
                .title("Bratislava - Centrála")
                .snippet(address)
        );
        // A zoom of 10f frames the marker at roughly city scale.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 10f));
        // A tap anywhere on the map triggers the confirmation, not only a tap on the marker.
        map.setOnMapClickListener(new MapOpenCallback(position));
    }

    /**
     * An inner, non-static class, because it needs InformationActivity.this and themedContext.
     */
    private class MapOpenCallback implements GoogleMap.OnMapClickListener {

        /**
         * The captured geocoded point is used for the external map, and the tapped latLng is
         * ignored, so maps open at the marker's location.
         */
        public final LatLng position;

        public MapOpenCallback(LatLng position) {
            this.position = position;
        }

        @Override
        public void onMapClick(LatLng latLng) {
            AlertDialog.Builder confirmationBuilder = new AlertDialog.Builder(themedContext);
            confirmationBuilder.setTitle("Otvorenie v google mapách");
            confirmationBuilder.setMessage("Chcete otvoriť lokalitu v mapách google?");

            confirmationBuilder.setPositiveButton(android.R.string.yes, this::onConfirm);
            // The null listener means "no" only closes the dialog.
            confirmationBuilder.setNegativeButton(android.R.string.no, null);
            confirmationBuilder.show();
        }

        private void onConfirm(DialogInterface d, int which) {
            // The coordinates are passed as Double.toString strings, for example 48.1 becomes
            // "48.1", together with the same address text the marker uses.
            Helper.openMap(InformationActivity.this,
                    Double.toString(position.latitude),
                    Double.toString(position.longitude),
                    "Vzorová 12, Mesto, 000 00"
            );
        }
    }
}

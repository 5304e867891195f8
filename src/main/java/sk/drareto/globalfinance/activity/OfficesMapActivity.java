/*
 * Shows offices as markers on a map and opens a detail panel for the tapped one. onCreate shows
 * the loading dialog and fetches the office list. The response callback and the failure callback
 * both request the map, so onMapReady runs with whatever data holds then, which is the empty
 * initial list when the request failed or was unsuccessful. onMapReady places a marker for each
 * office with a usable position, fits the camera to those markers and installs the click
 * listeners. The listeners share currentBlock and markersList, and setDefaultMarkers resets every
 * marker icon and hides the panel before each change.
 */
package sk.drareto.globalfinance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.OfficeObject;
import sk.drareto.globalfinance.classes.objects.OfficeObjectResponse;

public class OfficesMapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Set in onMapReady and null until the map callback arrives.
     */
    private GoogleMap mMap;

    /**
     * Offices in server order, replaced by the response body on success. Marker snippets are
     * indexes into this list, so it must keep its order once markers exist.
     */
    private List<OfficeObject> data = new ArrayList<>();
    /**
     * Holds only the markers actually added. It can be shorter than data when an office has no
     * coordinates and its address cannot be resolved, so its positions do not match data indexes.
     */
    private List<Marker> markersList = new ArrayList<>();
    /**
     * Index into data of the office whose panel is open, or -1 when none is.
     */
    private int currentBlock = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offices_map);

        TextView title = findViewById(R.id.ab_title);
        title.setText(getString(R.string.ab_title_offices_mapa));
        setTouchListener(findViewById(R.id.nav_back));
        findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setTouchListener(findViewById(R.id.switch_button));
        // The switch button is made visible here so this screen can open the list view of the
        // offices.
        findViewById(R.id.switch_button).setVisibility(View.VISIBLE);
        findViewById(R.id.switch_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), OfficesListActivity.class);
                startActivity(i);
            }
        });

        // Wait for data then set map and map object
        loading.show();
        // The map is requested only from inside these callbacks, so markers are never built while
        // the list is still being fetched.
        methods.getOffices().enqueue(new Callback<OfficeObjectResponse>() {
            @Override
            public void onResponse(Call<OfficeObjectResponse> call, Response<OfficeObjectResponse> response) {
                checkResponseCode(response.code());
                if (response.isSuccessful()) {
                    data = response.body().data;
                }

                // Requesting the map only after the response arrives means onMapReady sees the
                // fetched data rather than the empty initial list.
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(OfficesMapActivity.this);
            }

            @Override
            public void onFailure(Call<OfficeObjectResponse> call, Throwable t) {
                // On a network failure the map still loads, with no markers because data stays
                // empty, and onMapReady then hides the loading dialog.
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(OfficesMapActivity.this);
            }
        });
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        LatLng location = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // idx is incremented for every office, including skipped ones, so it always equals the
        // office's position in data.
        int idx = 0;
        for (final OfficeObject office : data) {

            // Stored coordinates are used only when both strings are longer than one character.
            // Otherwise the street address is geocoded through Helper, and a null result means
            // that office gets no marker.
            if (office.Latitude.length() > 1 && office.Longitude.length() > 1) {
                location = new LatLng(Double.parseDouble(office.Latitude), Double.parseDouble(office.Longitude));
            } else {
                Log.e("Adress", office.getAddressStreet());
                location = Helper.getLocationFromAddress(this, office.getAddressStreet());
            }

            if (location != null) {
                // The snippet holds the office's index in data
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                        .flat(true)
                        .title(office.Name)
                        .snippet(Integer.toString(idx))
                );
                // Only added markers widen the bounds, so offices without a position do not affect
                // the camera.
                builder.include(marker.getPosition());
                markersList.add(marker);
            }
            idx++;
        }

        // Zoom marker bounds
        if (markersList.size() > 0) {
            CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
            mMap.animateCamera(camera);
        }

        // Tapping empty map closes the panel and clears the selection.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setDefaultMarkers();
                currentBlock = -1;
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                setDefaultMarkers();

                // Reverses the snippet encoding: a marker whose snippet is "3" selects
                // data.get(3).
                int i = Integer.parseInt(marker.getSnippet());
                final OfficeObject office = data.get(i);
                final RelativeLayout relativeLayout = findViewById(R.id.office);
                // Tapping the office that is already current leaves the panel hidden and the icon
                // default after the reset above, so a second tap closes it and a third opens it again.
                if (currentBlock != i) {
                    relativeLayout.setVisibility(View.VISIBLE);
                    currentBlock = i;

                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_selected));
                } else {
                    currentBlock = -1;
                }

                ((TextView) findViewById(R.id.title)).setText(office.Name);
                ((TextView) findViewById(R.id.address)).setText(office.getAddressStreet());
                // The panel fields are filled on both branches above, even when the tap closed the
                // panel. An empty image URL shows the logo, and a failed Picasso load falls back
                // to the same logo through onError.
                if (!Helper.isStringEmpty(office.Image)) {
                    Picasso.get().load(office.Image).into(((ImageView) findViewById(R.id.image)),
                            new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.logo_white_background);
                                }
                            });
                } else {
                    ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.logo_white_background);
                }

                // Returning true consumes the tap, so the map's default marker handling, such as
                // the info window and camera move, does not run.
                return true;
            }
        });

        // The dialog shown in onCreate is hidden only here, once the map and its markers exist.
        loading.hide();
    }

    /**
     * Both click listeners call this first, so at most one marker shows the selected icon at a
     * time.
     */
    private void setDefaultMarkers() {
        for (Marker prevMarker : markersList) {
            prevMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
        }
        Log.i("GF", "Markers count = " + markersList.size());

        RelativeLayout relativeLayout = findViewById(R.id.office);
        relativeLayout.setVisibility(View.GONE);
    }
}

/*
 * Static helpers that screens call for input checks, network error feedback, press dimming,
 * hotline, map and store intents, geocoding, list sizing and barcode images. No method keeps state
 * between calls. Each works only through the Context, Activity or view passed in, using it to
 * start intents, reach system services or show toasts.
 */
package sk.drareto.globalfinance.classes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.util.List;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.BaseActivity;

public class Helper {

    /**
     * Null and a zero-length string both count as empty, but a string of spaces such as " " does
     * not.
     */
    public static boolean isStringEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isValidEmailAddress(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Passes all three arguments straight on to BaseActivity.sendTokenToServer.
     */
    public static void sendTokenToServer(int client_id, String token, Context context) {
        BaseActivity.sendTokenToServer(client_id, token, context);
    }

    /**
     * Tells the user that a request failed on the network.
     */
    public static void retroError(Context context, Throwable t) {
        // The throwable is logged with its stack trace under the app tag, so the real cause stays
        // visible in logcat while the user only sees the generic no-connection message.
        Log.e(Consts.APP_TAG, "Request failed", t);
        Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
    }

    /**
     * Dims the view while it is pressed; the touch is not consumed, so clicks still arrive.
     */
    public static void setTouchListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down dims the view to half opacity and both up and cancel restore it; cancel is
                // needed because a gesture taken over by a scrolling parent never delivers up,
                // which would leave the view dimmed. Moves do not change the alpha.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1f);
                }
                return false;
            }
        });
    }

    /**
     * Shows the hotline number; the call icon dials it and the message icon writes an SMS to it.
     */
    public static void setHotlineButton(final Activity activity, TextView label, ImageView callIcon, ImageView messageIcon) {
        label.setText(Consts.HOTLINE_NUMBER);
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // confirms the call and no call permission is needed.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Consts.HOTLINE_NUMBER)));
            }
        });
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smsto scheme opens a messaging app already addressed to the hotline number.
                activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Consts.HOTLINE_NUMBER)));
            }
        });
    }

    /**
     * Name of the device's first Google account, or null when there is none.
     */
    public static String getEmail(Context context) {
        // Only accounts of the Google type that this app may see are returned; when there are
        // several, the first element of the array is used.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * Geocodes the address; null when it is not found or the geocoder fails.
     */
    public static LatLng getLocationFromAddress(Context context, String address) {
        try {
            // Asks for at most one match, and that match's latitude and longitude become the
            // result.
            List<Address> addresses = new Geocoder(context).getFromLocationName(address, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (IOException e) {
            return null;
        }
    }

    public static void openMap(Context context, String latitude, String longitude, String label) {
        // Centre 0,0 with a q query makes the map app search for the coordinates and label the
        // pin, e.g. latitude 48.1, longitude 17.1 and label Office give
        // geo:0,0?q=48.1,17.1(Office).
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + latitude + "," + longitude + "(" + label + ")")));
    }

    /**
     * Opens the estimate app when it is installed, otherwise its store page.
     */
    public static void openEstimateApp(Activity activity) {
        // Null when no installed package of that name has a launcher activity, which sends control
        // on to the store fallback.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(Consts.ESTIMATE_APP_NAME);
        if (launch != null) {
            activity.startActivity(launch);
            return;
        }
        try {
            // The store app's market scheme is tried first; when no activity handles it, the same
            // details page is opened in a browser through its https address.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Consts.ESTIMATE_APP_NAME)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Consts.ESTIMATE_APP_NAME)));
        }
    }

    /**
     * Sets the list's height to the sum of its rows, so it can sit inside a scrolling layout.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int totalHeight = 0;
        // Each row is built fresh, with no recycled view, and measured without a size limit, so
        // every row adds its full natural height.
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one: 3 rows of 40 with a divider of 2
        // give 120 + 2 × 2 = 124. With no rows the result is the negative of one divider height.
        params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Encodes the text as a black and white barcode; null when the format cannot encode it.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        BitMatrix matrix;
        try {
            // An IllegalArgumentException from the writer, as for a format it has no encoder for,
            // becomes a null result, while a WriterException for content the format cannot hold
            // goes to the caller.
            matrix = new MultiFormatWriter().encode(contents, format, width, height);
        } catch (IllegalArgumentException unsupported) {
            return null;
        }
        // The bitmap takes the matrix's own size, which can differ from the requested width and
        // height.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are stored row by row, so (x, y) lands at y × w + x: x 3, y 2 in a matrix
                // 10 wide goes to index 23. Set modules become black, all others white.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A stride of w matches the row-by-row array, so all h rows are copied in one call.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}

/*
 * Tests the news tab and its detail and gallery screens with data from the backend. A list row
 * opens the detail pager at that row. Its title image opens a gallery that shows the title picture
 * first and captioned photos after it. Pinching a picture scales it, and a recreate keeps the
 * pages. Other cases rebind a recycled row, read a missing news bundle, and show an empty and a
 * broken news list.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.GalleryActivity;
import sk.drareto.globalfinance.activity.NewsDetailActivity;

/** News. */
public class NewsTest extends AppTestBase {

    private static View page(Activity a, int pagerId, int position) {
        ViewPager pager = a.findViewById(pagerId);
        // instantiateItem returns the pager's fragment for the position; getView stays null until
        // that fragment has created its view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /**
     * Builds one event with one pointer per x,y pair, ids counting from 0; a trailing odd value is
     * dropped since n rounds down. Example: (100,100,300,300) gives two pointers, at 100,100 and
     * 300,300.
     */
    private static MotionEvent touch(int action, int... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; x and y precision are 1, and meta state, buttons,
        // device, edge flags, source and flags are 0.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void newsListOpensDetailAtItemAndZoomableGallery() {
        Activity main = Robolectric.buildActivity(DefaultTabActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView list = main.findViewById(R.id.a_news_list);
        assertTrue(waitUntil(() -> list.getChildCount() == 3));
        assertEquals("Nová pobočka v Nitre", text(list.getChildAt(0), R.id.title));
        assertEquals("20.03.2024", text(list.getChildAt(2), R.id.date));
        // Clicking the third row must open the detail pager at index 2 once its three pages have
        // loaded.
        list.getChildAt(2).performClick();

        Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, nextStarted()).setup().get();
        ViewPager pager = detail.findViewById(R.id.pager);
        assertTrue(waitUntil(() -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 2));
        View item = page(detail, R.id.pager, 2);
        assertEquals("Jarná akcia na PZP", text(item, R.id.title));
        assertEquals("Fotografie: 4", text(item, R.id.image_count));
        item.findViewById(R.id.image).performClick();

        Intent galleryIntent = nextStarted();
        assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        ActivityController<GalleryActivity> galleryRun = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup();
        Activity gallery = galleryRun.get();
        // The four gallery pages are the title image plus the item's gallery photos, as the item's
        // photo count of 4 says.
        assertEquals(4, ((ViewPager) gallery.findViewById(R.id.view_pager)).getAdapter().getCount());
        // the title image first, without a caption, then the gallery with its captions
        assertEquals(View.GONE, page(gallery, R.id.view_pager, 0).findViewById(R.id.gallery_title_block).getVisibility());
        assertEquals("Auto na jar", text(page(gallery, R.id.view_pager, 1), R.id.gallery_title));

        ImageView image = page(gallery, R.id.view_pager, 0).findViewById(R.id.gallery_image);
        assertTrue("the title picture arrives", waitUntil(() -> image.getDrawable() instanceof BitmapDrawable));
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        float before = m[Matrix.MSCALE_X];
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Pointer index 1 is packed into the action bits, so this reports the second finger going
        // down.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150));
        // The two moves spread the fingers from about 282.8 px to 565.7 px apart, double the
        // distance, so the x scale is expected to double within 10%.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 300));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 500, 500));
        image.getImageMatrix().getValues(m);
        assertEquals(2 * before, m[Matrix.MSCALE_X], 0.1f * before);

        // a rotation recreates the gallery's pages
        Activity rotated = galleryRun.recreate().get();
        assertEquals("Auto na jar", text(page(rotated, R.id.view_pager, 1), R.id.gallery_title));
    }

    @Test
    public void recycledRowShowsItsItemsPicture() {
        // Blanking the first item's Image makes its row hide the picture view.
        backend.data().getAsJsonArray("news").get(0).getAsJsonObject().addProperty("Image", "");
        Activity main = Robolectric.buildActivity(DefaultTabActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView list = main.findViewById(R.id.a_news_list);
        assertTrue(waitUntil(() -> list.getChildCount() == 3));
        View row = list.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());
        // the list reuses the row of the item without a picture for one with a picture
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Binding position 1 into the first row's holder must show the second item's title and
        // make the picture view visible again.
        adapter.bindViewHolder(list.getChildViewHolder(row), 1);
        assertEquals("Štátna prémia 2024", text(row, R.id.title));
        assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void unreadableNewsBundleLeavesDetailEmpty() throws InterruptedException {
        Intent i = new Intent(app, NewsDetailActivity.class)
                .putExtra(NewsDetailActivity.INTENT_KEY_NEWSSRC, Uri.fromFile(new File(app.getCacheDir(), "missing")));
        Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, i).setup().get();
        Thread.sleep(300); // the bundle is read on a worker thread
        // Idling the main looper runs what the worker posted back, so the adapter is read after
        // the load has ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void emptyNewsListStaysEmptyAndFailedLoadToasts() {
        // An empty news array must load with no error toast; the loading dialog must close first.
        backend.data().add("news", new JsonArray());
        ActivityController<DefaultTabActivity> c = Robolectric.buildActivity(DefaultTabActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(waitUntil(() -> !loading.isShowing()));
        assertEquals(0, ((RecyclerView) c.get().findViewById(R.id.a_news_list)).getAdapter().getItemCount());
        assertNull(ShadowToast.getLatestToast());
        // Replacing the array with a string makes the next load, started by resume, fail and toast
        // the general API error.
        backend.data().addProperty("news", "broken");
        c.pause().resume();
        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(app.getString(R.string.general_api_error), ShadowToast.getTextOfLatestToast());
    }
}

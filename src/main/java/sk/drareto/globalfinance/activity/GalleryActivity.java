/*
 * Full-screen pager over a news item's images. The caller must supply a NewsObject parcelable
 * under INTENT_KEY_NEWSBUNDLE and may give a start position under INTENT_KEY_DEFPOS.
 * ImagePagerAdapter builds one list with the title image first and then the gallery images. Each
 * page is a GalleryPageFragment for one image.
 */
package sk.drareto.globalfinance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.objects.ImageObject;
import sk.drareto.globalfinance.classes.objects.NewsObject;
import sk.drareto.globalfinance.fragments.GalleryPageFragment;

public class GalleryActivity extends FragmentActivity {
    /**
     * The class-name prefix keeps these extra keys apart from keys used by other screens.
     */
    public static final String INTENT_KEY_NEWSBUNDLE = GalleryActivity.class.getName() + ".newsobject";
    public static final String INTENT_KEY_DEFPOS = GalleryActivity.class.getName() + ".defpos";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Intent intent = getIntent();
        // Throws at once, because without the news item there are no images to page through.
        if(!intent.hasExtra(INTENT_KEY_NEWSBUNDLE)) throw new IllegalStateException("Cannot start GalleryActivity without provided NewsObject");
        NewsObject news = intent.getParcelableExtra(INTENT_KEY_NEWSBUNDLE);
        // An index into the combined list: when a title image exists, gallery image n is at
        // position n + 1.
        int defpos = intent.getIntExtra(INTENT_KEY_DEFPOS, 0);
        FragmentManager fragmentManager = getSupportFragmentManager();

        ImagePagerAdapter adapter = new ImagePagerAdapter(news, fragmentManager);
        ViewPager viewPager = findViewById(R.id.view_pager);

        final View navBack = findViewById(R.id.nav_back);
        navBack.setOnClickListener((View v) -> { onBackPressed(); });

        viewPager.setAdapter(adapter);
        // ViewPager clamps a position past the end to the last page.
        viewPager.setCurrentItem(defpos);
    }

    /**
     * A static nested class, so it holds no reference to the activity.
     */
    private static class ImagePagerAdapter extends FragmentPagerAdapter {
        private final List<ImageObject> images;

        /**
         * Uses the caller's list directly, without the title-image step of the other constructor.
         */
        public ImagePagerAdapter(List<ImageObject> images, @NonNull FragmentManager fm) {
            super(fm);
            this.images = images;
        }

        public ImagePagerAdapter(NewsObject news, @NonNull FragmentManager fm) {
            super(fm);
            images = new ArrayList<>();
            // A null Gallery is treated as an empty one.
            if(news.Gallery != null) images.addAll(news.Gallery);
            // The title image is shown first, before the gallery images
            ImageObject titleImage = news.getTitleImage();
            // Inserting at index 0 shifts every gallery image by one. For example, a title image
            // plus 3 gallery images gives 4 pages, with the title image at 0.
            if(titleImage != null) images.add(0, titleImage);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            ImageObject image = images.get(position);
            // FragmentPagerAdapter calls getItem only when it holds no fragment for that position,
            // so a new fragment is created on demand.
            return new GalleryPageFragment(image);
        }

        @Override
        public int getCount() {
            return images.size();
        }
    }
}

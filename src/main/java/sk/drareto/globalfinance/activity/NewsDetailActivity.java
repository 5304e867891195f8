/*
 * Shows stored news items one per page in a swipeable pager, starting at a chosen index. The
 * caller passes a content Uri to a news bundle and an optional start position. The bundle is read
 * on a single background thread, and the result is delivered on the UI thread, where the adapter
 * is refilled and the pager jumps to the start page. The bundle format is an int count followed by
 * that many serialized NewsObject entries, written by the write task and read back by the read
 * task.
 */
package sk.drareto.globalfinance.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sk.drareto.commons.concurrent.BasicCompletableFuture;
import sk.drareto.commons.concurrent.CallableTaskWrapper;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.objects.NewsObject;
import sk.drareto.globalfinance.fragments.NewsSlidePageFragment;

public class NewsDetailActivity extends AppCompatActivity {

    public static final String INTENT_KEY_STARTAT = NewsDetailActivity.class.getName() + ".startAt";
    /**
     * The source key is built from the adapter's class name, so callers must use this constant
     * rather than a literal string.
     */
    public static final String INTENT_KEY_NEWSSRC = NewsDetailAdapter.class.getName() + ".source";

    private final ExecutorService newsLoader = Executors.newSingleThreadExecutor();

    private ViewPager pager;
    private NewsDetailAdapter adapter;

    private int startAt;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_detail);

        final Intent intent = this.getIntent();

        // Without a source Uri there is nothing to show, so the activity fails at once instead of
        // showing an empty pager.
        if(!intent.hasExtra(INTENT_KEY_NEWSSRC)){
            throw new IllegalStateException("News source Uri not found in intent passed data.");
        }


        Uri source = intent.getParcelableExtra(INTENT_KEY_NEWSSRC);
        startAt = intent.getIntExtra(INTENT_KEY_STARTAT, 0);

        FragmentManager fm = this.getSupportFragmentManager();

        adapter = new NewsDetailAdapter(fm);

        pager = findViewById(R.id.pager);

        TextView title = findViewById(R.id.ab_title);
        View backButton = findViewById(R.id.nav_back);

        title.setText(getString(R.string.ab_title_news));
        backButton.setOnClickListener(this::onBackPressed);

        pager.setAdapter(adapter);

        // Loading starts after the pager has its adapter, so the result can be applied to it
        // directly.
        loadNews(source);
    }

    @Override
    protected void onDestroy() {

        newsLoader.shutdown();

        super.onDestroy();
    }

    private void onBackPressed(View v){
        this.onBackPressed();
    }

    public void loadNews(Uri source){

        NewsBundleReadTask read = new NewsBundleReadTask(this, source);
        CallableTaskWrapper<List<NewsObject>> wrapper = new CallableTaskWrapper<>(read);

        // Passing runOnUiThread as the executor makes onNewsLoaded run on the main thread, where
        // the adapter and pager may be changed.
        wrapper.getCompleteFuture().whenCompleteExternal(this::onNewsLoaded, this::runOnUiThread);

        newsLoader.submit(wrapper);
    }

    /**
     * Receives either the list or the read error; on error the pager is left empty and only a log
     * entry is written.
     */
    private void onNewsLoaded(List<NewsObject> newsObjects, Throwable throwable){

        if(throwable != null){
            Log.e("GF", "Stored news bundle could not be read", throwable);
            return;
        }

        adapter.reload(newsObjects);

        // The start page is set after the data arrives; setting it earlier, with zero pages, would
        // have no page to select. false skips the scroll animation.
        pager.setCurrentItem(startAt, false);

    }

    /**
     * Reads a news bundle from a content Uri; the stream is opened through the content resolver,
     * so any Uri it can open works.
     */
    public static class NewsBundleReadTask implements Callable<List<NewsObject>> {

        private final Uri source;
        private final Context ctx;

        public NewsBundleReadTask(Context ctx, Uri source) {
            this.source = source;
            this.ctx = ctx;
        }

        @Override
        public List<NewsObject> call() throws IOException{

            try (InputStream inputStream = ctx.getContentResolver().openInputStream(source)) {

                ObjectInputStream objectStream = new ObjectInputStream(inputStream);

                int size = objectStream.readInt();

                // The header count only sizes the list; an entry whose class cannot be resolved is
                // logged and left out, so the list can be shorter than the count.
                List<NewsObject> data = new ArrayList<>(size);
                NewsObject obj;
                for(int i=0; i<size; i++) {
                    try {
                        obj = (NewsObject) objectStream.readObject();
                        data.add(obj);
                    }catch(ClassNotFoundException e){
                        Log.e("GF", "Unknown object detected in stored news bundle", e);
                    }
                }

                objectStream.close();
                inputStream.close();

                return data;
            }
        }
    }

    /**
     * Writes a news list to a file in the format the read task expects and reports the outcome
     * through its future, completing with the file on success or with the exception on any
     * failure.
     */
    public static class NewsBundleWriteTask implements Runnable{

        private final File location;
        private final List<NewsObject> data;
        /**
         * Callers take this future before running the task and wait on it; the task itself returns
         * nothing.
         */
        private final BasicCompletableFuture<File> onWriteFuture = new BasicCompletableFuture<>();

        public NewsBundleWriteTask(File location, List<NewsObject> data) {
            this.location = location;
            this.data = data;

        }

        public BasicCompletableFuture<File> getOnWriteFuture() {
            return onWriteFuture;
        }

        @Override
        public void run() {

            try (FileOutputStream os = new FileOutputStream(this.location)) {
                ObjectOutputStream objects = new ObjectOutputStream(os);

                // The count must come first, since the reader uses it to know how many objects
                // follow.
                objects.writeInt(data.size());

                for (NewsObject newsObject : data) {
                    objects.writeObject(newsObject);
                }

                objects.close();
                os.close();

                onWriteFuture.complete(this.location);

            }catch(Exception ioe){

                onWriteFuture.completeExceptionally(ioe);

            }
        }
    }


    /**
     * Pager adapter that builds one NewsSlidePageFragment per news item on demand.
     */
    private static class NewsDetailAdapter extends FragmentStatePagerAdapter {

        private final List<NewsObject> newsList = new ArrayList<>();

        public NewsDetailAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Copies the given items into its own list, so later changes to the caller's list do not
         * reach the pager until the next reload.
         */
        public void reload(List<NewsObject> newsList){
            this.newsList.clear();
            this.newsList.addAll(newsList);

            this.notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int i) {
            return new NewsSlidePageFragment(newsList.get(i));
        }

        @Override
        public int getCount() {
            return newsList.size();
        }
    }
}

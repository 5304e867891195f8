/*
 * Shows a list of news items fetched from the server and opens a detail screen for the tapped
 * item. Each resume calls loadData, which enqueues the list request. The result comes back through
 * a future to onNewsLoaded, which swaps the contents of NewsAdapter. The adapter's holders report
 * taps back through NewsEntrySelectHandler to onNewsItemSelected. That method writes the whole
 * current list to a cache file on a single background thread, then starts NewsDetailActivity with
 * the file URI and the tapped position.
 */
package sk.drareto.globalfinance.fragments.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;

import sk.drareto.commons.compat.KamoskesqueApiException;
import sk.drareto.commons.concurrent.BasicCompletableFuture;
import sk.drareto.commons.net.RetrofitResponseFuture;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.NewsDetailActivity;
import sk.drareto.globalfinance.classes.api.IApiMethods;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;
import sk.drareto.globalfinance.classes.objects.GeneralResponse;
import sk.drareto.globalfinance.classes.objects.ImageObject;
import sk.drareto.globalfinance.classes.objects.NewsObject;
import sk.drareto.globalfinance.classes.objects.NewsObjectResponse;

public class NewsPageFragment extends Fragment {

    /**
     * Shared by every NewsViewHolder to format a publish date as day.month.year, e.g. 05.03.2021.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
    private ProgressDialog loadingDialog;
    private IApiMethods serverApi;
    /**
     * Runs one file-write task at a time, in submit order, so two quick taps never write news.jobj
     * at once. It is shut down in onDestroy.
     */
    private final ExecutorService newsWriter;
    /**
     * Created once per fragment instance, so the same adapter and its list outlive view recreation
     * and are re-attached in onViewCreated.
     */
    private final NewsAdapter newsAdapter;

    public NewsPageFragment() {
        super(R.layout.activity_news);
        newsWriter = Executors.newSingleThreadExecutor();
        newsAdapter = new NewsAdapter(this::onNewsItemSelected);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = view.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // An empty token is used when none is stored; the client is built with whatever value is
        // found.
        String token = sharedPref.getString("token", "");
        serverApi = ServiceGenerator.FACTORY_COMPAT.createClient(ctx, token)
                .create(IApiMethods.class);

        // The dialog cannot be cancelled by the user, so it stays up until onNewsLoaded dismisses
        // it.
        loadingDialog = new ProgressDialog(ctx);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getString(R.string.loading_data_text));
        loadingDialog.setCancelable(false);

        RecyclerView recyclerList = view.findViewById(R.id.a_news_list);
        recyclerList.setAdapter(newsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is refreshed after returning from the detail
        // screen.
        loadData();
    }

    @Override
    public void onDestroy() {
        newsWriter.shutdown();
        super.onDestroy();
    }

    private void loadData() {
        loadingDialog.show();
        Context context = getContext();
        // Fails fast when the fragment is not attached, since the main-thread executor needs a
        // context.
        if (context == null) throw new IllegalStateException("Context is null!");
        Executor executor = ContextCompat.getMainExecutor(context);
        Call<NewsObjectResponse> call = serverApi.getNewsList();
        RetrofitResponseFuture<NewsObjectResponse> future = new RetrofitResponseFuture<>();
        // Lets API error bodies be turned into exceptions shaped like GeneralResponse, so they
        // reach onNewsLoaded as its error argument.
        future.setErrorExtractor(KamoskesqueApiException.errorExtractor(GeneralResponse.class));
        //onNewsLoaded()の第一引数を渡すためのadapter
        BasicCompletableFuture.FutureCompletionHandler<NewsObjectResponse>
                adapter = (response, error) -> onNewsLoaded(response, error);
        // The handler is given the main-thread executor, so onNewsLoaded may touch the dialog,
        // toasts and adapter.
        future.whenCompleteExternal(adapter, executor);
        call.enqueue(future);
    }

    /**
     * Receives either a response or an error. The dialog is dismissed first in both cases, so a
     * failure never leaves the spinner up.
     */
    private void onNewsLoaded(NewsObjectResponse data, Throwable error) {
        loadingDialog.dismiss();
        // A successful but empty body, meaning a null response or null data, is turned into an
        // error so it takes the same toast-and-log path as a failed call.
        if (error == null && (data == null || data.data == null)) error = new NullPointerException("Response data is null!");
        if (error != null) {
            Toast.makeText(getContext(), R.string.general_api_error, Toast.LENGTH_SHORT).show();
            Log.e("GF", "Error loading news", error);
        } else {
            //取得したデータを格納
            newsAdapter.clear();
            // Replacing rather than appending keeps the list from growing on each resume; after
            // clear the insert range starts at 0.
            newsAdapter.addAll(data.data);
        }
    }

    /**
     * viewItemPos is the index the holder was bound to, and it becomes the detail screen's
     * starting item. Every tap rewrites the same cache file with the full current list.
     */
    public void onNewsItemSelected(View view, int viewItemPos) {
        Context ctx = view.getContext();
        Executor executor = ContextCompat.getMainExecutor(ctx);
        File newsFile = new File(ctx.getCacheDir(), "news.jobj");
        // the news list is written to a cache file and handed over to the detail activity by URI
        NewsDetailActivity.NewsBundleWriteTask task = new NewsDetailActivity.NewsBundleWriteTask(newsFile,
                newsAdapter.newsList);
        // Runs on the main thread after the write. On a write error nothing is started and the tap
        // is only logged.
        task.getOnWriteFuture().whenCompleteExternal((writtenFile, error) -> {
            if (error != null) {
                Log.e("GF", "Writing news transfer object failed", error);
                return;
            }
            Intent intent = new Intent(ctx, NewsDetailActivity.class);
            intent.putExtra(NewsDetailActivity.INTENT_KEY_STARTAT, viewItemPos);
            intent.putExtra(NewsDetailActivity.INTENT_KEY_NEWSSRC, Uri.fromFile(writtenFile));
            ctx.startActivity(intent);
        }, executor);
        newsWriter.submit(task);
    }

    /**
     * News handler to be passed to NewsViewHolder
     * NewsAdapter.onCreateViewHolder()にて渡し、NewsViewHolder.onItemClick()にて呼び出している
     */
    @FunctionalInterface
    public interface NewsEntrySelectHandler {
        /**
         * Called when an item is selected
         * @param view clicked view
         * @param viewItemPos adapter item index
         */
        void onNewsSelect(View view, int viewItemPos);
    }

    /**
     * NewsAdapter.onCreateViewHolder()で生成され、
     * NewsAdapter.onBindViewHolder()によってViewにバインドされる
     */
    private static class NewsViewHolder extends RecyclerView.ViewHolder {
        private final NewsEntrySelectHandler handler;
        private final TextView title;
        private final TextView description;
        private final TextView date;
        private final ImageView image;
        /**
         * Set on each bind so a click reports the item the recycled holder currently shows, not
         * the one it was created for.
         */
        private int boundIndex;

        public NewsViewHolder(View view, NewsEntrySelectHandler handler) {
            super(view);
            this.handler = handler;
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            date = view.findViewById(R.id.date);
            image = view.findViewById(R.id.image);
            view.setOnClickListener(this::onItemClick);
        }

        public void bind(NewsObject n, int viewItemPos) {
            this.boundIndex = viewItemPos;
            title.setText(n.Subject);
            // Line separators are stripped so multi-line text shows as one run in the description
            // view.
            String descr = n.Text.replace(System.lineSeparator(), "");
            description.setText(descr);
            Date publishDate = n.getPublished();
            date.setText(publishDate != null ? DATE_FORMAT.format(publishDate) : "");

            ImageObject newsImage = n.getTitleImage();
            if (newsImage != null) {
                // A recycled holder may have hidden the view for an earlier item.
                image.setVisibility(View.VISIBLE);
                Uri imageUri = newsImage.getImageUri();
                // The image is scaled to 256x256. On a load error the view is hidden, so a broken
                // image leaves no empty space.
                Picasso.get().load(imageUri).resize(256, 256).into(
                        image, new Callback() {
                            @Override public void onSuccess() {}
                            @Override public void onError(Exception e) {
                                Log.e("GF", "Error loading news image for item " + n.ItemID, e);
                                image.setVisibility(View.GONE);
                            }
                        });
            } else {
                image.setVisibility(View.GONE);
            }
        }

        public void onItemClick(View view) {
            handler.onNewsSelect(view, boundIndex);
        }

    }

    public static class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder> {
        private final List<NewsObject> newsList;
        private final NewsEntrySelectHandler selectHandler;

        public NewsAdapter(NewsEntrySelectHandler selectHandler) {
            this.newsList = new ArrayList<>();
            this.selectHandler = selectHandler;
        }

        public void clear() {
            int size = newsList.size();
            // Nothing is removed or notified when the list is already empty.
            if (size > 0) {
                newsList.clear();
                notifyItemRangeRemoved(0, size);
            }
        }

        public void addAll(Collection<NewsObject> nl) {
            int size = newsList.size();
            newsList.addAll(nl);
            // Inserted positions start after the existing items. For example, with 0 items held
            // and 5 added, positions 0 to 4 are reported.
            notifyItemRangeInserted(size, nl.size());
        }

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false);
            return new NewsViewHolder(v, selectHandler);
        }

        @Override
        public void onBindViewHolder(NewsViewHolder holder, int position) {
            holder.bind(newsList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return newsList.size();
        }

    }

}

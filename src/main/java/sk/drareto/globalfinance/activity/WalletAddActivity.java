/*
 * Lists the card types the user can add to the wallet and narrows the list with a search field.
 * onCreate fetches the types from the server into CardTypeAdapter, which always puts a locally
 * created dummy type at position 0. The list shows that adapter through a SearchFilteredAdapter,
 * which matches the typed text against type names. Tapping a row opens WalletAddFormActivity with
 * a new, empty card of that type and closes this screen.
 */
package sk.drareto.globalfinance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.lists.SearchFilteredAdapter;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.CardDetailObject;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.CardObject;
import sk.drareto.globalfinance.classes.objects.CardTypeObject;
import sk.drareto.globalfinance.classes.objects.CardTypeObjectResponse;

public class WalletAddActivity extends BaseActivity {

    /**
     * A fixed pool of four threads, created with the activity and passed to the adapter.
     */
    private final ExecutorService imageLoader = Executors.newFixedThreadPool(4);
    private CardTypeAdapter delegate = new CardTypeAdapter(this, this.imageLoader);
    /**
     * This predicate is called with the typed text and each adapter item. An item that is not a
     * CardTypeObject is treated as a programming error.
     */
    private SearchFilteredAdapter search = new SearchFilteredAdapter(delegate, (query, item) -> {
        if(!(item instanceof CardTypeObject))
            throw new IllegalStateException("Non-card type elements in delegate adapter!");
        final CardTypeObject object = (CardTypeObject) item;

        // The dummy type passes every search text.
        if(object.user_card_type_id == CardTypeObject.DUMMY_CARD_TYPE_ID)
            return true;

        // Matching is a case-insensitive substring test, so the text gold matches a type named
        // Gold Card. Locale.ROOT keeps the case mapping independent of the device language.
        return object.user_card_type_name.toLowerCase(Locale.ROOT)
                .contains(query.toLowerCase(Locale.ROOT));
    });
    private EditText inputSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_add);
        final TextView mTitle = findViewById( R.id.ab_title );
        mTitle.setText(this.getString(R.string.ab_title_wallet_add_list));

        this.inputSearch = findViewById(R.id.inputSearch);

        this.loading.show();
        this.methods.getCardTypes().enqueue(new Callback<CardTypeObjectResponse>() {
            @Override
            public void onResponse(@NonNull Call<CardTypeObjectResponse> call, @NonNull Response<CardTypeObjectResponse> response) {
                checkResponseCode( response.code() );

                // Get data
                if (response.isSuccessful()) {
                    // Fetched types are appended to the adapter's list. The list is notified once
                    // after the loop, so it redraws once for the whole batch.
                    final List<CardTypeObject> data = response.body().data;

                    for(CardTypeObject obj : data) {
                        // The server's dummy type is left out, because the adapter always shows
                        // its own dummy entry at position 0.
                        if(obj.user_card_type_id != CardTypeObject.DUMMY_CARD_TYPE_ID)
                            delegate.cards.add(obj);
                    }

                    delegate.notifyDataSetChanged();
                }
                loading.hide();
            }

            @Override
            public void onFailure(Call<CardTypeObjectResponse> call, @NonNull Throwable t) {
                Helper.retroError(getApplicationContext(), t);
                loading.hide();
            }
        } );

        inputSearch.addTextChangedListener(search.getSearchFieldWatcher());
        WalletAddActivity.this.setTouchListener( findViewById( R.id.nav_back ) );
        findViewById( R.id.nav_back ).setOnClickListener( menuOption -> this.onBackPressed() );
        final ListView list = findViewById(R.id.types);
        // The list is given the filtering wrapper rather than delegate directly, so the text
        // watcher attached above can narrow the rows.
        list.setAdapter(search);
    }

    /**
     * Each instance is bound to one card type. On click it pairs a new, empty CardObject with that
     * type, marks the card as new and opens the form. It then finishes this activity, so going
     * back from the form does not return to the type list.
     */
    private static class CardClickListener implements View.OnClickListener{

        private final CardTypeObject type;
        private final Activity holder;

        public CardClickListener(CardTypeObject obj, Activity a){
            this.type = obj;
            this.holder = a;
        }

        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(holder, WalletAddFormActivity.class);
            final CardDetailObject carddetail = new CardDetailObject(new CardObject(), type);

            intent.putExtra(WalletAddFormActivity.INTENT_KEY_CARDDETAILS, carddetail);
            intent.putExtra(WalletAddFormActivity.INTENT_KEY_NEWCARD, true);
            holder.startActivity(intent);
            holder.finish();
        }
    }

    /**
     * Shows the fetched types plus one dummy entry in front, so every position is shifted by one.
     * Position 0 is the dummy and position n maps to cards.get(n - 1). For example, with three
     * fetched types getCount returns 4 and position 3 returns cards.get(2).
     */
    public static class CardTypeAdapter extends BaseAdapter {

        public final List<CardTypeObject> cards = new ArrayList<>();
        public final ExecutorService imageLoader;
        /**
         * Created on first use and then reused. getView relies on this single instance when it
         * compares by reference.
         */
        private CardTypeObject dummycard;
        private final Activity owner;

        public CardTypeAdapter(Activity owner, ExecutorService loader){
            this.imageLoader = loader;
            this.owner = owner;
        }

        public CardTypeObject getDummycard() {
            if(dummycard == null)
                dummycard = CardTypeObject.createDummyCardIn(owner);

            return dummycard;
        }

        @Override
        public int getCount() {
            return cards.size() + 1;
        }

        @Override
        public CardTypeObject getItem(int position) {
            if(position == 0) //index0 is the dummycard
                return this.getDummycard();

            return cards.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The id is the type id, so the dummy row reports DUMMY_CARD_TYPE_ID.
            return this.getItem(position).user_card_type_id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CardTypeObject object = this.getItem(position);

            // Recycled rows are reused. Every call still resets the click listener, hides the code
            // view and sets the default image, so nothing from the previous row remains.
            if(convertView == null){
                convertView = owner.getLayoutInflater().inflate(R.layout.item_card, null);
            }

            convertView.setOnClickListener(new CardClickListener(object, owner));

            final TextView title = convertView.findViewById(R.id.title);
            final TextView code = convertView.findViewById(R.id.code);
            final ImageView image = convertView.findViewById(R.id.image);

            title.setText(object.user_card_type_name);
            code.setVisibility(View.GONE);
            image.setImageResource(R.drawable.wallet_blind_card);

            // This is a reference comparison. Only the dummy instance skips the network load and
            // keeps the default drawable; Picasso cancels any earlier request for the same view.
            if(object != getDummycard())
                Picasso.get().load(object.getImageURL()).into(image);

            return convertView;
        }
    }

}

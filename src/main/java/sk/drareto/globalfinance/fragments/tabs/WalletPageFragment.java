/*
 * Shows the user's stored cards as a searchable list, with a card detail dialog and an entry point
 * for adding cards. onCreateView wires the views, and onResume calls setData, which empties the
 * adapter and reloads cards from the server. The response decides whether the empty-wallet banner
 * or the search box is shown. Text typed into the search field is filtered by searchMatches
 * through a FilteredList inside Adapter. Tapping a row opens setDetail, which shows the card
 * image, QR code and CODE_128 barcode. Card images of the dummy card type are loaded on the
 * adapter's single background executor.
 */
package sk.drareto.globalfinance.fragments.tabs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.image.ImageLoadCallback;
import sk.drareto.commons.image.ImageRetrievalTask;
import sk.drareto.commons.lists.FilteredList;
import sk.drareto.commons.lists.FilteringTextWatcher;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.BaseActivity;
import sk.drareto.globalfinance.activity.WalletAddActivity;
import sk.drareto.globalfinance.activity.WalletAddFormActivity;
import sk.drareto.globalfinance.classes.CardDetailObject;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.SharedData;
import sk.drareto.globalfinance.classes.objects.CardObject;
import sk.drareto.globalfinance.classes.objects.CardObjectListResponse;
import sk.drareto.globalfinance.classes.objects.CardTypeObject;

public class WalletPageFragment extends Fragment {
    /**
     * Holds the views that together form the empty-wallet banner, shown or hidden as one group in
     * setData.
     */
    private final List<View> bannerComponents = new ArrayList<>(3);
    private final Adapter adapter = new Adapter();
    private View searchContainer;

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    @Override
    public void onDestroy() {
        // Queued image tasks still run, but no new ones are accepted.
        adapter.imageLoader.shutdown();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frameView = inflater.inflate(R.layout.fragment_main_wallet, container, false);
        View walletContainer = frameView.findViewById(R.id.wallet_add_card);
        EditText searchInput = frameView.findViewById(R.id.inputSearch);
        TextView walletText = frameView.findViewById(R.id.wallet_add_text);
        ListView walletList = frameView.findViewById(R.id.wallets);
        View walletImage = frameView.findViewById(R.id.wallet_add_image);
        searchContainer = frameView.findViewById(R.id.wallet_search_container);

        //Visibility for empty wallet, these are them
        bannerComponents.add(walletImage);
        bannerComponents.add(frameView.findViewById(R.id.add_up_separator));
        bannerComponents.add(frameView.findViewById(R.id.wallet_add_text));

        //add blue sign
        String walletSourceText = getString(R.string.wallet_selecting_plus_button);
        // Every "+" in the string is wrapped in colored font markup, which Html.fromHtml then
        // renders.
        walletSourceText = walletSourceText.replace("+", "<font color=\"#1f9dda\">+</font>");

        walletText.setText(Html.fromHtml(walletSourceText));

        walletList.setAdapter(adapter);

        Helper.setTouchListener(walletContainer);

        // The banner container and its image both start the same add flow.
        walletContainer.setOnClickListener(this::onAddCard);
        Helper.setTouchListener(walletImage);
        walletImage.setOnClickListener(this::onAddCard);

        searchInput.addTextChangedListener(adapter.createSearchWatcher());

        return frameView;
    }

    /**
     * A card matches when the lowercased search text occurs in its title or note; empty search
     * text matches every card. For example, "ab" matches a card titled "Abc".
     */
    private static boolean searchMatches(CharSequence searchText, CardObject card) {
        Locale loc = Locale.getDefault();
        String search = searchText.toString().toLowerCase(loc);
        if (search.isEmpty()) return true;
        boolean inTitle = card.user_card_title.toLowerCase(loc).contains(search);
        boolean inNote = card.user_card_note.toLowerCase(loc).contains(search);
        return inTitle || inNote;
    }

    /**
     * カードデータの全読み込る
     */
    private void setData() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) throw new IllegalStateException("Calling activity is null!");
        // The old cards are cleared before the request, so stale items are not shown while it
        // runs.
        adapter.setData(Collections.emptyList());
        Call<CardObjectListResponse> call = activity.methods.getCards();
        call.enqueue(new Callback<CardObjectListResponse>() {
            @Override
            public void onResponse(Call<CardObjectListResponse> call, Response<CardObjectListResponse> response) {
                // When the response is not successful, the search box stays hidden and the banner
                // stays visible.
                int searchVisibility = View.GONE;
                int bannerVisibility = View.VISIBLE;
                if (response.isSuccessful()) {
                    List<CardObject> cards = response.body().data;
                    adapter.setData(cards);
                    boolean empty = cards.isEmpty();
                    // visibility(true) means GONE. With 3 cards, the banner is hidden and the
                    // search box shown; with 0 cards, the reverse.
                    bannerVisibility = visibility(!empty);
                    searchVisibility = visibility(empty);
                }

                for (View v : bannerComponents)
                    v.setVisibility(bannerVisibility);
                searchContainer.setVisibility(searchVisibility);
            }

            @Override
            public void onFailure(Call<CardObjectListResponse> call, Throwable t) {
                // On failure the visibilities are not touched and keep whatever state they already
                // had.
                Helper.retroError(activity, t);
            }
        });
    }

    private void onAddCard(View view) {
        Context ctx = view.getContext();
        // Adding a card requires the is_logged preference to be 1; otherwise only a message is
        // shown.
        if (SharedData.getFromPrefInt(ctx, "is_logged", 0) == 1) {
            Intent intent = new Intent(ctx, WalletAddActivity.class);
            ctx.startActivity(intent);
        } else {
            Toast.makeText(ctx, "Pre pridanie karty sa musíte prihlásiť do klientskej zóny", Toast.LENGTH_LONG).show();
        }
    }

    public class Adapter extends BaseAdapter {
        /**
         * Holds all cards plus the subset matching the current search text; the adapter reads only
         * the filtered items.
         */
        private final FilteredList<CardObject> cards;
        /**
         * Runs image retrieval tasks one at a time for cards whose image comes from the card
         * itself.
         */
        private final ExecutorService imageLoader;

        public Adapter() {
            cards = new FilteredList<>();
            cards.getFilter().setMatcher((t, u) -> searchMatches(t, u));
            imageLoader = Executors.newSingleThreadExecutor();
        }

        public TextWatcher createSearchWatcher() {
            FilteringTextWatcher watcher = new FilteringTextWatcher(cards);
            // When filtering finishes, the list is redrawn so the row count follows the new match
            // count.
            watcher.setFilterListener(this::onFilteringComplete);
            return watcher;
        }

        public void onFilteringComplete(int matchCount) {
            notifyDataSetChanged();
        }

        public void setData(List<CardObject> data) {
            cards.setData(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cards.getItems().size();
        }

        @Override
        public CardObject getItem(int position) {
            return cards.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the card's own id, so ids are stable across filtering.
            return getItem(position).user_card_id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CardObject card = getItem(position);

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // A new row view is inflated on every call and the passed convertView is replaced.
            convertView = inflater.inflate(R.layout.item_card, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.title);
            viewHolder.code = convertView.findViewById(R.id.code);
            viewHolder.image = convertView.findViewById(R.id.image);

            convertView.setTag(viewHolder);

            // The blind-card drawable is set first and stays when a dummy-type card has no image.
            viewHolder.image.setImageResource(R.drawable.wallet_blind_card);
            viewHolder.title.setText(card.user_card_title);
            viewHolder.code.setText(card.user_card_note);
            CardTypeObject cType = CardTypeObject.fromCard(card);
            // The dummy type takes its image from the card itself. Other types load the card type's image
            // from its URL.
            if (cType.user_card_type_id == CardTypeObject.DUMMY_CARD_TYPE_ID) {
                if (card.isImagePresent()) {
                    ImageRetrievalTask task =  new ImageRetrievalTask(card, convertView.getContext());
                    task.getRetrieveFuture().whenComplete(new ImageLoadCallback(viewHolder.image));
                    imageLoader.submit(task);
                }
            } else {
                Picasso.get().load(cType.getImageURL()).into(viewHolder.image);
            }

            // The click handler captures this row's card, so the dialog shows the card that was
            // drawn.
            convertView.setOnClickListener(v -> setDetail(card));

            return convertView;
        }

        public class ViewHolder {
            public TextView title;
            public TextView code;
            public ImageView image;
        }

        /**
         * Builds and shows a dialog for one card. Its image follows the same dummy-versus-URL rule
         * as getView, and the barcodes are built from user_card_code.
         */
        void setDetail(CardObject card) {
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_card_detail);

            ((TextView) dialog.findViewById(R.id.card_title)).setText(card.user_card_title);
            ((TextView) dialog.findViewById(R.id.card_code)).setText(card.user_card_code);

            ImageView image = dialog.findViewById(R.id.card_image);

            CardTypeObject cType = CardTypeObject.fromCard(card);
            if (cType.user_card_type_id == CardTypeObject.DUMMY_CARD_TYPE_ID) {
                if (card.isImagePresent()) {
                    ImageRetrievalTask task =  new ImageRetrievalTask(card, image.getContext());
                    task.getRetrieveFuture().whenComplete(new ImageLoadCallback(image));
                    imageLoader.submit(task);
                }
            } else {
                Picasso.get().load(cType.getImageURL()).into(image);
            }

            try {

                // A 250x250 QR code. If encoding throws or returns null, the QR view is left unset
                // and the dialog still opens.
                Bitmap bitmap = Helper.encodeAsBitmap(card.user_card_code, BarcodeFormat.QR_CODE, 250, 250);
                if (bitmap != null) {

                    ImageView imageViewQr = dialog.findViewById(R.id.card_qr);
                    imageViewQr.setImageBitmap(bitmap);

                }
            } catch (WriterException e) {
                e.printStackTrace();
            }


            try {

                // A 280x60 CODE_128 barcode of the same code, under the same failure rules as the
                // QR code.
                Bitmap bitmap = Helper.encodeAsBitmap(card.user_card_code, BarcodeFormat.CODE_128, 280, 60);
                if (bitmap != null) {

                    ImageView imageViewQr = dialog.findViewById(R.id.card_ean);
                    imageViewQr.setImageBitmap(bitmap);

                }
            } catch (WriterException e) {
                e.printStackTrace();
            }


            dialog.findViewById(R.id.card_dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Editing is offered only when logged in; otherwise the edit button is hidden.
            if (SharedData.getFromPrefInt(WalletPageFragment.this.getContext(), "is_logged", 0) == 1) {
                dialog.findViewById(R.id.card_edit_button).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.card_edit_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Context ctx = getContext();

                        Intent intent = new Intent(ctx, WalletAddFormActivity.class);
                        CardTypeObject cardType = CardTypeObject.fromCard(card);

                        CardDetailObject importData = new CardDetailObject(
                                card,
                                cardType
                        );

                        intent.putExtra(WalletAddFormActivity.INTENT_KEY_CARDDETAILS, importData);
                        // Marks the form as editing an existing card rather than creating a new
                        // one.
                        intent.putExtra(WalletAddFormActivity.INTENT_KEY_NEWCARD, false);
                        startActivity(intent);
                        dialog.dismiss();

                    }
                });
            } else {
                dialog.findViewById(R.id.card_edit_button).setVisibility(View.GONE);
            }

            dialog.setCancelable(true);
            dialog.show();
        }

    }

    /**
     * The argument means hidden: true gives GONE and false gives VISIBLE.
     */
    private static int visibility(boolean gone) {
        return gone ? View.GONE : View.VISIBLE;
    }

}

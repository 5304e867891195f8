/*
 * A card type whose icon is fetched from the server by type id and cached locally under a path
 * built from the same id. One static factory builds the placeholder type for the add-card entry,
 * with a localized name. The other builds a type that carries only the type id of an existing
 * card.
 */
package sk.drareto.globalfinance.classes.objects;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import sk.drareto.commons.image.CachedImageProvider;
import sk.drareto.commons.image.Dimension2i;
import sk.drareto.commons.stream.StreamFactory;
import sk.drareto.commons.stream.StreamUnavailableException;
import sk.drareto.commons.stream.URLStreamFactory;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Consts;

public class CardTypeObject extends CachedImageProvider {
    /**
     * Default type of a new CardObject, and the id given to the add-card placeholder.
     */
    public static final int DUMMY_CARD_TYPE_ID = 1;


    public static final Dimension2i SIZE_LIMIT = new Dimension2i(128, 96);


    public int user_card_type_id;
    public String user_card_type_name;

    public String user_card_type_enabled;


    public String getImageURL() {
        // For id 7 the URL is Consts.URL followed by data/globalfinance/cards/7.png, and the cache
        // path is CardType/7.png.
        return String.format("%sdata/globalfinance/cards/%s.png", Consts.URL, user_card_type_id);
    }

    @Override
    public String getCachePath() {
        return String.format("CardType/%s.png", user_card_type_id);
    }

    @Override
    public Dimension2i getSizeLimit() {
        return SIZE_LIMIT;
    }

    @Override
    public StreamFactory getSourceStreamFactory(Context context) throws StreamUnavailableException {
        try {
            // A malformed URL is rethrown as StreamUnavailableException, so callers handle only
            // one failure type.
            return new URLStreamFactory(new URL(getImageURL()));
        } catch (MalformedURLException ex) {
            throw new StreamUnavailableException(ex);
        }
    }


    public static CardTypeObject createDummyCardIn(Context context) {
        CardTypeObject cardTypeObject = new CardTypeObject();
        cardTypeObject.user_card_type_id = DUMMY_CARD_TYPE_ID;
        cardTypeObject.user_card_type_name = context.getString(R.string.card_add_form_add);
        return cardTypeObject;
    }

    public static CardTypeObject fromCard(CardObject card) {
        CardTypeObject cardTypeObject = new CardTypeObject();
        // Only the id is copied; the name and enabled flag stay null.
        cardTypeObject.user_card_type_id = card.user_card_id_card_type;
        return cardTypeObject;
    }

}

/*
 * A stored card whose picture is kept inline as a Base64 string and is handed to the image
 * provider base class through a stream factory. A new card starts empty, with the dummy card type
 * and no picture. The full constructor sets every field except the delete flag.
 */
package sk.drareto.globalfinance.classes.objects;

import android.content.Context;
import android.util.Base64;

import sk.drareto.commons.image.Dimension2i;
import sk.drareto.commons.image.ImageProvider;
import sk.drareto.commons.stream.Base64StreamFactory;
import sk.drareto.commons.stream.StreamFactory;

public class CardObject extends ImageProvider {

    /**
     * URL-safe alphabet without line breaks; the picture string must be encoded with these flags
     * to decode.
     */
    public static final int BASE64_SERIALIZATION_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;


    public int user_card_id = 0;
    public int user_card_id_card_type = CardTypeObject.DUMMY_CARD_TYPE_ID;
    public String user_card_title = "";
    public String user_card_code = "";
    public String user_card_note = "";
    public String user_card_picture = "";
    public int user_card_delete = 0;

    public CardObject() {

    }

    public CardObject(int user_card_id, int user_card_id_card_type, String user_card_title, String user_card_code, String user_card_note, String user_card_picture) {
        this.user_card_id = user_card_id;
        this.user_card_id_card_type = user_card_id_card_type;
        this.user_card_title = user_card_title;
        this.user_card_code = user_card_code;
        this.user_card_note = user_card_note;
        this.user_card_picture = user_card_picture;
    }


    /**
     * A null or empty picture string counts as no image.
     */
    public boolean isImagePresent() {
        return user_card_picture != null && !user_card_picture.isEmpty();
    }


    /**
     * Uses the card type limit of 128 by 96.
     */
    @Override
    public Dimension2i getSizeLimit() {
        return CardTypeObject.SIZE_LIMIT;
    }

    @Override
    public StreamFactory getSourceStreamFactory(Context context) {
        return new Base64StreamFactory(user_card_picture, BASE64_SERIALIZATION_FLAGS);
    }
}

/*
 * Pairs a card with its card type so both can travel together through a Parcel, for example as an
 * Intent extra. writeToParcel and the Parcel constructor must handle the same seven values in the
 * same order: type id, type name, card id, title, note, code, picture.
 */
package sk.drareto.globalfinance.classes;

import android.os.Parcel;
import android.os.Parcelable;

import sk.drareto.globalfinance.classes.objects.CardObject;
import sk.drareto.globalfinance.classes.objects.CardTypeObject;

public class CardDetailObject implements Parcelable {

    public final CardTypeObject type;
    public final CardObject card;

    public CardDetailObject(CardObject card, CardTypeObject type) {
        this.type = type;
        this.card = card;
    }

    /**
     * Rebuilds both objects from the single type id: the value written from type.user_card_type_id
     * goes into both the card's type reference and the type. After a round trip the two always
     * match. Card fields that are not written keep whatever the no-arg CardObject constructor
     * gives them.
     */
    protected CardDetailObject(Parcel in) {
        type = new CardTypeObject();
        card = new CardObject();

        card.user_card_id_card_type = in.readInt();
        type.user_card_type_id = card.user_card_id_card_type;
        type.user_card_type_name = in.readString();
        card.user_card_id = in.readInt();
        card.user_card_title = in.readString();
        card.user_card_note = in.readString();
        card.user_card_code = in.readString();
        card.user_card_picture = in.readString();
    }

    public static final Creator<CardDetailObject> CREATOR = new Creator<CardDetailObject>() {
        @Override
        public CardDetailObject createFromParcel(Parcel in) {
            return new CardDetailObject(in);
        }

        @Override
        public CardDetailObject[] newArray(int size) {
            return new CardDetailObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.user_card_type_id);
        dest.writeString(type.user_card_type_name);
        dest.writeInt(card.user_card_id);
        dest.writeString(card.user_card_title);
        dest.writeString(card.user_card_note);
        dest.writeString(card.user_card_code);
        dest.writeString(card.user_card_picture);
    }
}

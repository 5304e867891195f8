/*
 * Checks parcel round trips of the card detail and news objects, and the colour and button each
 * product group maps to. roundTrip writes an object, rewinds, reads it back through its CREATOR
 * and asserts the reader consumed every byte written. So a field written but not read, or the
 * reverse, fails even when the compared values match.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.drareto.globalfinance.classes.CardDetailObject;
import sk.drareto.globalfinance.classes.objects.CardObject;
import sk.drareto.globalfinance.classes.objects.CardTypeObject;
import sk.drareto.globalfinance.classes.objects.NewsObject;
import sk.drareto.globalfinance.classes.objects.ProductGroupObject;

@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    private static <T extends Parcelable> T roundTrip(T o, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        o.writeToParcel(p, 0);
        // After writing, the position sits at the end; without rewinding, the reader would start
        // past the data.
        p.setDataPosition(0);
        T back = creator.createFromParcel(p);
        // dataPosition equals dataSize only when the reader took exactly what the writer wrote.
        assertEquals("all read", p.dataSize(), p.dataPosition());
        p.recycle();
        return back;
    }

    @Test
    public void cardDetailRoundTrip() {
        CardTypeObject type = new CardTypeObject();
        type.user_card_type_id = 3;
        type.user_card_type_name = "Drogéria Kvet";
        // a new card keeps CardObject's default type 1; the one written type id restores both
        CardDetailObject back = roundTrip(new CardDetailObject(new CardObject(), type), CardDetailObject.CREATOR);
        assertEquals(3, back.card.user_card_id_card_type);
        assertEquals(3, back.type.user_card_type_id);
        assertEquals("Drogéria Kvet", back.type.user_card_type_name);

        // A card with type id 1 is paired with the type derived from it, so the same id must come
        // back on both.
        CardObject card = new CardObject(7, 1, "Posilňovňa", "SILA-0042", "do 12/2024", "iVBORw0KGgo");
        back = roundTrip(new CardDetailObject(card, CardTypeObject.fromCard(card)), CardDetailObject.CREATOR);
        assertEquals(7, back.card.user_card_id);
        assertEquals(1, back.type.user_card_type_id);
        assertEquals("Posilňovňa", back.card.user_card_title);
        assertEquals("SILA-0042", back.card.user_card_code);
        assertEquals("do 12/2024", back.card.user_card_note);
        assertEquals("iVBORw0KGgo", back.card.user_card_picture);
    }

    @Test
    public void newsRoundTrip() {
        // Gson accepts the single-quoted JSON, since fromJson parses leniently.
        NewsObject news = new Gson().fromJson("{'ItemID':11,'Subject':'S','Text':'<p>T</p>','Image':'http://h/n.png',"
                + "'Description':'D','PublishedFormatted':'14.05.2024 09:30','Gallery':[{'path':'http://h/1.png','caption':'C1'},"
                + "{'path':'http://h/2.png','caption':'C2'}]}", NewsObject.class);
        NewsObject back = roundTrip(news, NewsObject.CREATOR);
        assertEquals(11, back.ItemID);
        assertEquals("S", back.Subject);
        assertEquals("<p>T</p>", back.Text);
        assertEquals("D", back.Description);
        assertEquals(news.getPublished(), back.getPublished());
        // The http URLs come back as https, for the title image and for each gallery photo.
        assertEquals("https://h/n.png", back.getTitleImage().getImageUri().toString());
        // The image count is the title image plus the two gallery photos: 1 + 2 = 3.
        assertEquals(3, back.getImageCount());
        assertEquals("C2", back.Gallery.get(1).getCaption());
        assertEquals("https://h/2.png", back.Gallery.get(1).getImageUri().toString());

        // A null Gallery round-trips to an empty list, and with no images hasAnyImages is false.
        back = roundTrip(new Gson().fromJson("{'ItemID':12,'Gallery':null}", NewsObject.class), NewsObject.CREATOR);
        assertFalse(back.hasAnyImages());
        assertTrue(back.Gallery.isEmpty());
    }

    @Test
    public void productGroupColours() {
        // HYPOTEKY expects the first colour and button, the same as SPORENIE; the group name is
        // the assertion message, so a failure names it.
        String[] groups = {"SPORENIE", "LÍZING", "NEŽIVOTNÉ POISTENIE", "ÚVERY", "HYPOTEKY"};
        int[] colours = {R.color.colorProduct1, R.color.colorProduct2, R.color.colorProduct3, R.color.colorProduct4, R.color.colorProduct1};
        int[] buttons = {R.drawable.button_product_1, R.drawable.button_product_2, R.drawable.button_product_3,
                R.drawable.button_product_4, R.drawable.button_product_1};
        for (int i = 0; i < groups.length; i++) {
            ProductGroupObject g = new ProductGroupObject();
            g.group = groups[i];
            assertEquals(groups[i], colours[i], g.getColor());
            assertEquals(groups[i], buttons[i], g.getButtonDrawable());
        }
    }
}

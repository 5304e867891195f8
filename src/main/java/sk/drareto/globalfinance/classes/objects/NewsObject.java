/*
 * A news item from the server, with an optional title image, a gallery and a publish date sent as
 * text. The title image and the date are derived on first request and cached in non-final fields.
 * Those fields are not written to the parcel, so a copy rebuilt from a parcel derives them again.
 * Parcelling writes the scalar fields, then the gallery size and each image, in the order the
 * parcel constructor reads them.
 */
package sk.drareto.globalfinance.classes.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsObject implements Parcelable, Serializable {
    public static final Creator<NewsObject> CREATOR = new Creator<NewsObject>() {
        @Override
        public NewsObject createFromParcel(Parcel in) {
            return new NewsObject(in);
        }

        @Override
        public NewsObject[] newArray(int size) {
            return new NewsObject[size];
        }
    };

    /**
     * Parses day.month.year hour:minute text; Locale.ROOT keeps parsing independent of the device
     * locale.
     */
    private static final SimpleDateFormat SERVER_PROVIDED_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT);


    @Expose public final int ItemID;
    @Expose public final String Subject;
    @Expose public final String Text;
    @Expose private final String Image;
    @Expose public final String Description;
    @Expose private final String PublishedFormatted;

    @Expose public final List<ImageObject> Gallery;


    /**
     * Empty item for the parser to fill; the gallery starts as an immutable empty list.
     */
    public NewsObject() {
        this.ItemID = 0;
        this.Subject = null;
        this.Text = null;
        this.Image = null;
        this.Description = null;
        this.PublishedFormatted = null;
        this.Gallery = Collections.emptyList();
    }


    private ImageObject titlePhoto = null;

    public ImageObject getTitleImage() {
        // A null or empty Image gives null without caching, so each later call checks again.
        if (titlePhoto == null) {
            if (Image == null || Image.isEmpty())
                return null;
            else
                titlePhoto = new ImageObject(Image, null);
        }

        return titlePhoto;
    }


    private Date published;

    public Date getPublished() {
        if (published == null) {
            try {
                // A failed parse is logged and gives null without caching, so each later call
                // parses again.
                published = SERVER_PROVIDED_DATE_FORMAT.parse(PublishedFormatted);
            } catch (ParseException ex) {
                Log.e("GF", "Parsing date from NewsObject failed", ex);
                return null;
            }
        }

        return published;
    }


    public boolean hasTitleImage() {
        return Image != null && !Image.isEmpty();
    }

    public boolean hasAnyImages() {
        if (hasTitleImage())
            return true;

        // A null or empty gallery counts as no images.
        return !(Gallery == null || Gallery.isEmpty());
    }

    /**
     * The title image counts as one, so a title image plus three gallery images gives 4.
     */
    public int getImageCount() {
        int count = 0;

        if (hasTitleImage())
            count++;

        if (Gallery != null)
            count += Gallery.size();

        return count;
    }


    protected NewsObject(Parcel in) {
        ItemID = in.readInt();
        Subject = in.readString();
        Text = in.readString();
        Image = in.readString();
        Description = in.readString();
        PublishedFormatted = in.readString();

        int galleryCount = in.readInt();
        Gallery = new ArrayList<>(galleryCount);
        for (int i = 0; i < galleryCount; i++)
            Gallery.add(ImageObject.CREATOR.createFromParcel(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ItemID);
        dest.writeString(Subject);
        dest.writeString(Text);
        dest.writeString(Image);
        dest.writeString(Description);
        dest.writeString(PublishedFormatted);

        // gallery is written as its size followed by the images, as read by the parcel constructor
        if (Gallery != null) {
            dest.writeInt(Gallery.size());
            for (ImageObject image : Gallery)
                image.writeToParcel(dest, flags);
        } else {
            // A null gallery is written as count 0, so it comes back from the parcel as an empty
            // list, not null.
            dest.writeInt(0);
        }
    }
}

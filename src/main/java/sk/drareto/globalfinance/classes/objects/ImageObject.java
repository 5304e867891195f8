/*
 * An image path with an optional caption that can move between Android components as a Parcelable
 * or be serialized. The parcel constructor reads path then caption, in the same order
 * writeToParcel writes them, so the two must change together.
 */
package sk.drareto.globalfinance.classes.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImageObject implements Parcelable, Serializable {
    public static final Creator<ImageObject> CREATOR = new Creator<ImageObject>() {
        @Override
        public ImageObject createFromParcel(Parcel in) {
            return new ImageObject(in);
        }

        @Override
        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };

    /**
     * Marked for the Gson Expose filter; they are final, so only the constructors set them.
     */
    @Expose private final String path;
    @Expose private final String caption;

    protected ImageObject(Parcel in) {
        path = in.readString();
        caption = in.readString();
    }

    public ImageObject(String path, String caption) {
        this.path = path;
        this.caption = caption;
    }

    public ImageObject() {
        this.path = null;
        this.caption = null;
    }

    public Uri getImageUri() {
        if (path != null && !path.isEmpty())
            return Uri.parse(path.replace("http://", "https://"));
        return null;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(caption);
    }
}

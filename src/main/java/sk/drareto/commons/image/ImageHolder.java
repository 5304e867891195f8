/*
 * Loads the image at a URL supplied by the subclass into an ImageView through Picasso's shared
 * instance. Subclasses may override createRequestCreator to adjust the request before
 * loadImageInto issues it.
 */
package sk.drareto.commons.image;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

@Deprecated
public abstract class ImageHolder {

    protected RequestCreator createRequestCreator()  {
        return Picasso.get().load(getImageURL());
    }

    public void loadImageInto(ImageView target) {
        final RequestCreator req = createRequestCreator();
        req.into(target);
    }

    public abstract String getImageURL();
}

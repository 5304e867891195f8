/*
 * Shows the result of a bitmap future in an ImageView on the main thread. An optional error
 * consumer decides whether a failed result still reaches the view.
 */
package sk.drareto.commons.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import sk.drareto.commons.concurrent.MainThreadFutureHandlerWrapper;

@Deprecated
public class ImageLoadCallback extends MainThreadFutureHandlerWrapper<Bitmap> {

    public final ImageView target;
    private ErrorConsumer errorConsumer;

    public ImageLoadCallback(ImageView target) {
        super(null, target.getContext());
        this.target = target;
        
        errorConsumer = null;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public ImageLoadCallback errorConsumer(ErrorConsumer errorConsumer) {
        this.errorConsumer = errorConsumer;

        return this;
    }

    @Override
    protected void onMainThreadResult(Bitmap result, Throwable error) {
        // With no consumer, or when the consumer returns true, the view is still given result on
        // error; setImageBitmap with null clears the image.
        if (error != null && errorConsumer != null) {
            if (!errorConsumer.onError(error)) {
                return;
            }
        }

        target.setImageBitmap(result);
    }
    
    @FunctionalInterface
    public interface ErrorConsumer {
        boolean onError(Throwable throwable);
    }

}

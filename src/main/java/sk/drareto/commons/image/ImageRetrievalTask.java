/*
 * Runs an ImageProvider's retrieve on whichever thread calls run and reports the bitmap or the
 * failure through retrieveFuture, where callers read the outcome.
 */
package sk.drareto.commons.image;

import android.content.Context;
import android.graphics.Bitmap;

import sk.drareto.commons.concurrent.BasicCompletableFuture;

@Deprecated
public class ImageRetrievalTask implements Runnable {

    public final ImageProvider source;
    public final Context ctx;

    public final BasicCompletableFuture<Bitmap> retrieveFuture = new BasicCompletableFuture<>();

    public ImageRetrievalTask(ImageProvider source, Context ctx) {
        this.source = source;
        this.ctx = ctx;
    }

    public BasicCompletableFuture<Bitmap> getRetrieveFuture() {
        return retrieveFuture;
    }

    @Override
    public void run() {
        try {
            final Bitmap result = source.retrieve(ctx);
            retrieveFuture.complete(result);
        } catch (Exception ex) {
            retrieveFuture.completeExceptionally(ex);
        }
    }

}

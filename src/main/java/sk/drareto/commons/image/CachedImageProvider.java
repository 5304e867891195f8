/*
 * Keeps a PNG copy of a provider's image in the app cache directory. retrieve decodes the cached
 * file when it exists; otherwise it fetches from the source stream factory and writes the result
 * for later calls. invalidateCache deletes the file, so the next retrieve goes back to the source.
 */
package sk.drareto.commons.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import sk.drareto.commons.stream.StreamUnavailableException;
import sk.drareto.commons.stream.UriStreamFactory;

@Deprecated
public abstract class CachedImageProvider extends ImageProvider {

    /**
     * The path from getCachePath is resolved relative to the context's cache directory.
     */
    protected File getCacheFile(Context ctx) {
        return new File(ctx.getCacheDir(), getCachePath());
    }

    public abstract String getCachePath();

    @Override
    public abstract Dimension2i getSizeLimit();

    public void invalidateCache(Context ctx) {
        File cache = getCacheFile(ctx);
        if (cache.exists()) {
            cache.delete();
        }
    }

    protected void cache(Context ctx, Bitmap img) throws IOException{
        File cacheFile = getCacheFile(ctx);
        File parent = cacheFile.getParentFile();

        // Creating missing parent directories lets getCachePath contain subfolders.
        if(parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        FileOutputStream fos = new FileOutputStream(cacheFile);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            img.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            fos.close();
        }
    }

    @Override
    public Bitmap retrieve(Context ctx) throws IOException, StreamUnavailableException {
        Bitmap bmp;
        File cacheFile = getCacheFile(ctx);
        // A cache hit is still decoded with the size limit from getSizeLimit applied.
        if (cacheFile.exists()) {
            bmp = readImageFrom(new UriStreamFactory(Uri.fromFile(cacheFile)), ctx.getContentResolver(), getSizeLimit());
        }
        else {
            bmp = super.retrieve(ctx);
            cache(ctx, bmp);
        }

        return bmp;
    }

}

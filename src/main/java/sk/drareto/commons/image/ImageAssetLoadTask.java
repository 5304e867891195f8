/*
 * Loads a bitmap from an app asset, opening the given path through the AssetManager each time
 * ImageLoadTask's call asks for a stream.
 */
package sk.drareto.commons.image;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class ImageAssetLoadTask extends ImageLoadTask {

    public final AssetManager manager;
    public final String path;

    public ImageAssetLoadTask(AssetManager manager, String path){
        this.manager = manager;
        this.path = path;
    }

    @Override
    protected InputStream openStream() throws IOException {
        return manager.open(path);
    }
}

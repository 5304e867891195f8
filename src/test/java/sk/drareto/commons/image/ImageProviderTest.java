/*
 * Tests decoding images with a size limit: ImageLoadTask against a requested size, ImageProvider
 * reading from a Base64 stream, and CachedImageProvider writing its decode to a cache file and
 * then reading that file back. The images are blank PNGs made with ImageIO, so only their
 * dimensions matter.
 */
package sk.drareto.commons.image;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Size;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import sk.drareto.commons.stream.Base64StreamFactory;
import sk.drareto.commons.stream.StreamFactory;

@RunWith(RobolectricTestRunner.class)
public class ImageProviderTest {
    private static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image; only its width and height are checked later.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void loadTaskSamplesByTheSmallestFittingFactor() throws Exception {
        byte[] img = png(450, 300);
        ImageLoadTask task = new ImageLoadTask() {
            @Override
            protected InputStream openStream() {
                return new ByteArrayInputStream(img);
            }
        };
        task.setImageSize(new Size(100, 100)); // ratios 4.5 and 3 -> factor 5
        // Factor 4 would leave a width of 112, over 100, so 5 is the smallest factor that fits
        // both sides: 450 / 5 = 90 and 300 / 5 = 60.
        assertEquals("90x60", size(task.call()));
        task.setImageSize(new Size(1000, 1000));
        // A target larger than the image gives factor 1, so the image keeps its full size.
        assertEquals("450x300", size(task.call()));
    }

    @Test
    public void providerSamplesAndRefusesUndecodableData() throws Exception {
        // The factory decodes its Base64 text when the stream is opened; this round trip checks
        // the decoding alone before images are used.
        assertEquals("hello", new String(new Base64StreamFactory("aGVsbG8=", Base64.DEFAULT).openStream(null).readAllBytes()));
        StreamFactory src = new Base64StreamFactory(Base64.encode(png(400, 300), Base64.DEFAULT), Base64.DEFAULT);
        // This provider divides by the smaller ratio, 3 of 4 and 3: 400 / 3 truncates to 133 and
        // 300 / 3 is 100, so the width stays above the limit.
        Bitmap sampled = ImageProvider.readImageFrom(src, null, new Dimension2i(100, 100));
        assertEquals("133x100", size(sampled)); // min(4, 3)
        // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888.
        assertEquals(Bitmap.Config.RGB_565, sampled.getConfig());
        // A limit equal to the image's own size leaves it unchanged.
        assertEquals("400x300", size(ImageProvider.readImageFrom(src, null, new Dimension2i(400, 300))));

        // Makes Robolectric's decoder return null for data that is not an image, as a device's
        // decoder would.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        StreamFactory junk = new Base64StreamFactory("bm90IGFuIGltYWdl", Base64.DEFAULT);
        // Without a size limit an undecodable stream yields null, while with a limit the same null
        // decode becomes an IOException.
        assertNull(ImageProvider.readImageFrom(junk, null, null));
        try {
            ImageProvider.readImageFrom(junk, null, new Dimension2i(100, 100));
            fail("null decode not refused");
        } catch (IOException e) {
            assertEquals("Reading image failed", e.getMessage());
        }
    }

    @Test
    public void cachedProviderWritesThenReadsItsFile() throws Exception {
        Context cx = RuntimeEnvironment.getApplication();
        byte[] img = png(80, 60);
        int[] opened = {0};
        CachedImageProvider provider = new CachedImageProvider() {
            @Override
            public String getCachePath() {
                return "cards/7.png";
            }

            @Override
            public Dimension2i getSizeLimit() {
                return new Dimension2i(20, 20);
            }

            @Override
            public StreamFactory getSourceStreamFactory(Context ctx) {
                return r -> {
                    opened[0]++;
                    return new ByteArrayInputStream(img);
                };
            }
        };
        // The cache path is taken relative to the context's cache directory.
        File file = new File(cx.getCacheDir(), "cards/7.png");
        // a miss uses setSizeLimit's limit (none here), a hit getSizeLimit's
        assertEquals("80x60", size(provider.retrieve(cx)));
        assertTrue(file.length() > 0);
        // The second retrieve reads the cached file with the 20x20 limit: the ratios are 4 and 3,
        // the smaller is 3, so 80 / 3 truncates to 26 and 60 / 3 gives 20.
        assertEquals("26x20", size(provider.retrieve(cx)));
        // The source stream was opened only for the first retrieve; the second one was served from
        // the file.
        assertEquals(1, opened[0]);
        provider.invalidateCache(cx);
        assertFalse(file.exists());
        // With the file deleted, this retrieve goes back to the source, as the second opening
        // shows.
        provider.retrieve(cx);
        assertEquals(2, opened[0]);
    }
}

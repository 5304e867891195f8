/*
 * Drives the app from its launcher entry the way the system would. It builds the activity each
 * started intent names and lets it run until it queues another start or four seconds pass. It then
 * takes the next started intent, skipping any that target another package. This repeats until no
 * intent arrives or sixty seconds pass. Afterwards it prints the screen names met on the way and
 * the texts shown on the last screen, and writes a PNG of that screen's window.
 */
package sk.drareto.globalfinance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the host's part only. Launches the manifest's launcher activity against
 * the backend stand-in, starts each activity the app asks for, as the system would, until the app
 * rests on a screen, then prints the screens, the last one's texts, and writes target/launch.png.
 * Surefire runs it only when named: mvn -B test -Dtest=LaunchApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> screens = new ArrayList<>();
        // Holds the previous screen so it can be paused and stopped before the next one is built.
        ActivityController<? extends Activity> current = null;
        long deadline = System.currentTimeMillis() + 60_000;
        while (intent != null && System.currentTimeMillis() < deadline) {
            if (current != null) {
                // A screen that called finish is destroyed as well; one that did not is only
                // stopped, as it would stay on the back stack.
                if (current.get().isFinishing()) current.pause().stop().destroy(); else current.pause().stop();
            }
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
            screens.add(intent.getComponent().getShortClassName());
            System.out.println("screen: " + screens.get(screens.size() - 1));
            long rest = System.currentTimeMillis() + 4_000;
            // Returns as soon as the app queues a start or after four seconds of rest, whichever
            // comes first; peek leaves the intent queued for the next line to take.
            waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null || System.currentTimeMillis() > rest);
            intent = shadowOf(app).getNextStartedActivity();
            // Intents with no component compare null against the package name, so they are drained
            // too; only an activity of this app is built next.
            while (intent != null && !app.getPackageName().equals(intent.getComponent() == null ? null
                    : intent.getComponent().getPackageName())) {
                System.out.println("outside the app: " + intent);
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        // The last screen the loop built is the one the app rests on.
        View root = current.get().getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screens: " + String.join(" -> ", screens));
        System.out.println("texts on " + screens.get(screens.size() - 1) + ": " + texts);
        // The bitmap takes the decor view's laid-out size; with the class's NATIVE graphics mode,
        // draw renders real pixels into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/launch.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("picture: " + out.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first in child order. A visible TextView adds its non-empty text;
     * any other view, or a TextView with empty text, adds its content description in brackets if
     * it has one. A hidden view is skipped with its whole subtree, because isShown also checks its
     * ancestors. Example: an empty TextView described as Logo adds "[Logo]".
     */
    private static void collectTexts(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        } else if (v.getContentDescription() != null) {
            texts.add("[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}

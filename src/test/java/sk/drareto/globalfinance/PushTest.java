/*
 * Drives the push messaging service directly, checking how it sends new tokens and posts
 * notifications. Every test gets a fresh service and a handle to the preferences file named by
 * Consts. A new token is sent only when a user is logged in; a failed send sets the onNewTokenFail
 * mark and a successful one clears it. A data-only message posts nothing, while a notification
 * message posts on an existing channel with a tap intent that opens the main screen.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.classes.Consts;

/** Push. */
public class PushTest extends AppTestBase {

    /**
     * JUnit creates a new instance per test method, so each test gets its own created service.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    private final SharedPreferences prefs = app.getSharedPreferences(Consts.SHARED_PREFERENCES, 0);

    @Test
    public void newTokenIsSentForTheStoredUserOnly() {
        // Called before login: the check below requires that no token was sent with user id "0".
        service.onNewToken("push-0"); // nobody logged in: nothing to send
        logIn("jan.novak", "Heslo123");
        prefs.edit().putBoolean("onNewTokenFail", true).commit(); // an earlier send failed
        service.onNewToken("push-1");
        // 101 is the logged-in test user's id in the fake backend, the same id the service form
        // sends.
        assertTrue(waitUntil(() -> "push-1".equals(backend.pushToken(101))));
        assertTrue(backend.requests("user/save_token").stream().noneMatch(r -> "0".equals(r.fields().get("idUser"))));
        // A successful send must clear the mark left by the earlier failure.
        assertTrue(waitUntil(() -> !prefs.getBoolean("onNewTokenFail", false)));
    }

    @Test
    public void messageNotificationOpensMainScreen() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Only a data payload and no notification part, so nothing may be posted.
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("message", "data only").build());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        Bundle data = new Bundle();
        // "gcm.n.e" set to "1" tells RemoteMessage the bundle carries a notification, so its title
        // and body keys are read as one.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.notification.title", "Nová akcia");
        data.putString("gcm.notification.body", "Zľava na PZP");
        service.onMessageReceived(new RemoteMessage(data));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The channel must already exist in the manager, so the service has to create it before
        // posting.
        assertNotNull("posted on an existing channel", nm.getNotificationChannel(String.valueOf(n.getChannelId())));
        assertEquals("Nová akcia", shadowOf(n).getContentTitle().toString());
        assertEquals("Zľava na PZP", shadowOf(n).getContentText().toString());
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(DefaultTabActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void failedTokenSendIsMarkedForRetry() {
        logIn("jan.novak", "Heslo123");
        // A session token the backend does not know makes the save_token request fail on the
        // server.
        prefs.edit().putString("token", "lost-session").commit();
        service.onNewToken("push-2");
        // Waits for both the mark and a request holding push-2, so the failure is proven to come
        // from the server answer, not from a send that was skipped.
        assertTrue(waitUntil(() -> prefs.getBoolean("onNewTokenFail", false)
                && backend.requests("user/save_token").stream().anyMatch(r -> "push-2".equals(r.fields().get("token")))));
        assertNull(backend.pushToken(101));
        // The next screen start retries through FirebaseInstanceId.getInstanceId(), which fails
        // without Google Play services: nothing is sent and the mark stays for a later start.
        int sent = backend.requests("user/save_token").size();
        Robolectric.buildActivity(DefaultTabActivity.class).setup();
        waitUntil(() -> backend.requests("und_const/apps.json").size() > 0);
        assertEquals(sent, backend.requests("user/save_token").size());
        assertTrue(prefs.getBoolean("onNewTokenFail", false));
    }
}

package sk.drareto.globalfinance;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.Robolectric;

/**
 * Robolectric 4.18.1 does not create the manifest's <provider>s (the system would, before
 * Application.onCreate). Named in src/test/resources/robolectric.properties (application=...),
 * so every test gets them: PicassoProvider (Picasso.get()), FirebaseInitProvider, ...
 * If the real app has its own Application class, extend that one instead.
 */
public class TestApp extends Application {
  // On a device the VM is Dalvik/ART; Retrofit and OkHttp read this to post callbacks to the main thread.
  static { System.setProperty("java.vm.name", "Dalvik"); }

  @Override
  public void onCreate() {
    // statics survive from test to test: drop the FirebaseApp bound to the previous test's Application
    com.google.firebase.FirebaseApp.clearInstancesForTest();
    try {
      ProviderInfo[] providers = getPackageManager()
          .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
      if (providers != null) {
        for (ProviderInfo p : providers) {
          @SuppressWarnings("unchecked")
          Class<? extends android.content.ContentProvider> c =
              (Class<? extends android.content.ContentProvider>) Class.forName(p.name);
          Robolectric.buildContentProvider(c).create(p);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("installing manifest providers", e);
    }
    super.onCreate();
  }
}

package com.obsavan.android;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric as the program's host, starting the process as Android does: the content providers of the merged
 * manifest (androidx.startup's InitializationProvider with WorkManager, the FileProvider...) are created before
 * the Application's onCreate. Robolectric leaves that step out unless its test environment is asked for it. A manifest
 * receiver's instance is not a registered one, so unregistering it throws and leaves it in place. The
 * device's shared storage is mounted and it has an ANDROID_ID, as on a phone (Robolectric's default is "removed"). Robolectric keeps one class
 * loader for many tests, so the app's process-wide singletons are cleared first, as a new process would have them.
 */
public class AndroidRunner extends RobolectricTestRunner {

  public AndroidRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  private static final String[][] SINGLETONS = {
      {"com.obsavan.android.ObsaVan", "prefs", "encryptedSharedPreferences"},
      {"com.obsavan.android.db.DbHelper", "instance"},
      {"com.obsavan.android.models.misc.DynamicNavigationLookupTable", "instance"},
      {"com.obsavan.android.async.notes.NoteLoaderTask", "instance"},
      {"com.obsavan.android.async.notes.NotebooksLoaderTask", "instance"},
      {"com.obsavan.android.async.notes.WidgetNoteLoaderTask", "instance"},
      {"com.obsavan.android.link.preview.library.TextCrawler", "instance"},
      {"com.obsavan.android.extensions.audio.AudioWife", "instance"},
      {"com.obsavan.android.utils.NotificationUtils", "ringtoneAndVibrationPlayer"},
      {"com.obsavan.android.utils.GeocodeHelper", "locationManager"},
      {"com.google.android.gms.location.GeofencingClient", "watch"},
      {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
      {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance", "sDelegatedInstance"},
      {"androidx.startup.AppInitializer", "sInstance"},
      {"de.keyboardsurfer.android.widget.crouton.Manager", "INSTANCE"}};

  @Override
  protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
    Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
    environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
    for (String[] singleton : SINGLETONS) {
      Class<?> type = sandbox.bootstrappedClass(Class.forName(singleton[0]));
      for (int i = 1; i < singleton.length; i++) {
        Field field = type.getDeclaredField(singleton[i]);
        field.setAccessible(true);
        field.set(null, null);
      }
    }
    sandbox.bootstrappedClass(Class.forName("com.obsavan.android.db.DbHelper")).getMethod("clearCaches").invoke(null);
    // AppCompat's night mode and its list of live activities are process-wide too: a night mode change
    // recreates every activity in the list, earlier tests' ones included.
    Class<?> appCompat = sandbox.bootstrappedClass(Class.forName("androidx.appcompat.app.AppCompatDelegate"));
    Field nightMode = appCompat.getDeclaredField("sDefaultNightMode");
    nightMode.setAccessible(true);
    nightMode.setInt(null, -100);
    Field delegates = appCompat.getDeclaredField("sActivityDelegates");
    delegates.setAccessible(true);
    ((Collection<?>) delegates.get(null)).clear();
    sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageState", String.class)
        .invoke(null, "mounted");
    super.beforeTest(sandbox, method, bootstrappedMethod);
    // Robolectric registers the manifest's receivers as context-registered ones (they are all that is registered
    // now), which unregisterReceiver(receiver) would remove for the rest of the process.
    Class<?> shadowInstrumentation = sandbox.bootstrappedClass(ShadowInstrumentation.class);
    Object host = sandbox.bootstrappedClass(Shadow.class).getMethod("extract", Object.class)
        .invoke(null, shadowInstrumentation.getMethod("getInstrumentation").invoke(null));
    Field registered = shadowInstrumentation.getDeclaredField("registeredReceivers");
    registered.setAccessible(true);
    registered.set(host, new Registered((List<?>) registered.get(host)));
    // A device has an ANDROID_ID, which the account requests carry; Robolectric's settings start without one.
    Object app = sandbox.bootstrappedClass(RuntimeEnvironment.class).getMethod("getApplication").invoke(null);
    ClassLoader loader = app.getClass().getClassLoader();
    Class.forName("android.provider.Settings$Secure", true, loader)
        .getMethod("putString", Class.forName("android.content.ContentResolver", false, loader), String.class,
            String.class)
        .invoke(null, app.getClass().getMethod("getContentResolver").invoke(app), "android_id", "a1b2c3d4e5f60718");
  }

  /** The registered receivers: removing one of the manifest's, which it starts with, throws as Android does for an unregistered one. */
  private static final class Registered extends ArrayList<Object> {
    private final Set<Object> manifest = Collections.newSetFromMap(new IdentityHashMap<>());

    Registered(List<?> manifest) {
      super(manifest);
      this.manifest.addAll(manifest);
    }

    @Override
    public Iterator<Object> iterator() {
      Iterator<Object> all = super.iterator();
      return new Iterator<Object>() {
        private Object last;

        @Override
        public boolean hasNext() {
          return all.hasNext();
        }

        @Override
        public Object next() {
          return last = all.next();
        }

        @Override
        public void remove() {
          if (manifest.contains(last)) {
            throw new IllegalArgumentException("Receiver not registered");
          }
          all.remove();
        }
      };
    }
  }
}

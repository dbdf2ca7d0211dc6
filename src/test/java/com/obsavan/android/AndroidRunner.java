package com.obsavan.android;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric as the program's host, starting the process as Android does: the content providers of the merged
 * manifest (androidx.startup's InitializationProvider with WorkManager, the FileProvider...) are created before
 * the Application's onCreate. Robolectric leaves that step out unless its test environment is asked for it. The
 * device's shared storage is mounted, as on a phone (Robolectric's default is "removed").
 */
public class AndroidRunner extends RobolectricTestRunner {

  public AndroidRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
    Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
    environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
    sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageState", String.class)
        .invoke(null, "mounted");
    super.beforeTest(sandbox, method, bootstrappedMethod);
  }
}

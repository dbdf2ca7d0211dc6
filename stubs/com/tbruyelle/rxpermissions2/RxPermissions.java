// Small replacement written for this project for the RxPermissions library, which no registry
// serves.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import java.util.Map;

/**
 * Asks for runtime permissions through a headless fragment added to the activity (or fragment)
 * and emits the answer as an Observable.
 */
public class RxPermissions {
  private static final String TAG = "RxPermissions";
  private final FragmentManager fragmentManager;

  public RxPermissions(FragmentActivity activity) {
    fragmentManager = activity.getSupportFragmentManager();
  }

  public RxPermissions(Fragment fragment) {
    fragmentManager = fragment.getChildFragmentManager();
  }

  /** Emits true once when every permission is granted, false otherwise. */
  public Observable<Boolean> request(String... permissions) {
    return Observable.defer(() -> {
      RequestFragment fragment = (RequestFragment) fragmentManager.findFragmentByTag(TAG);
      if (fragment == null) {
        fragment = new RequestFragment();
        fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
      }
      return fragment.request(permissions);
    });
  }

  /** The headless fragment that owns the permission request launcher. */
  public static class RequestFragment extends Fragment {
    private PublishSubject<Boolean> pending;
    private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

    Observable<Boolean> request(String[] permissions) {
      boolean granted = true;
      for (String permission : permissions) {
        granted &= ContextCompat.checkSelfPermission(requireContext(), permission)
            == PackageManager.PERMISSION_GRANTED;
      }
      if (granted) {
        return Observable.just(true);
      }
      pending = PublishSubject.create();
      launcher.launch(permissions);
      return pending;
    }

    private void onResult(Map<String, Boolean> results) {
      if (pending != null) {
        PublishSubject<Boolean> subject = pending;
        pending = null;
        subject.onNext(!results.isEmpty() && !results.containsValue(false));
        subject.onComplete();
      }
    }
  }
}

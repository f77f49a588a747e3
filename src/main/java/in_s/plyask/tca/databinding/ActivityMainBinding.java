package in_s.plyask.tca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import in_s.plyask.tca.R;

/** Hand-written equivalent of what AGP's view binding generates for res/layout/activity_main.xml. */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final LinearLayout appMainLayout;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout appMainLayout) {
    this.rootView = rootView;
    this.appMainLayout = appMainLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that parent only supplies layout params. attachToParent true with a
    // null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Both fields hold the same view: the root itself is appMainLayout. A root of another type
    // fails the cast with ClassCastException.
    return new ActivityMainBinding((LinearLayout) rootView, (LinearLayout) rootView);
  }
}

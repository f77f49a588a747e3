package in_s.plyask.tca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import in_s.plyask.tca.R;

/** Hand-written equivalent of what AGP's view binding generates for res/layout/fragment_main.xml. */
public final class FragmentMainBinding implements ViewBinding {
  @NonNull private final FrameLayout rootView;
  @NonNull public final WebView webMap;
  @NonNull public final ProgressBar progressBarDownload;
  @NonNull public final Button gps;
  @NonNull public final LinearLayout notifLayout;
  @NonNull public final TextView message;
  @NonNull public final LinearLayout errorFrame;
  @NonNull public final Button sendDeveloper;
  @NonNull public final Button exitButton;

  private FragmentMainBinding(@NonNull FrameLayout rootView, @NonNull WebView webMap, @NonNull ProgressBar progressBarDownload, @NonNull Button gps, @NonNull LinearLayout notifLayout, @NonNull TextView message, @NonNull LinearLayout errorFrame, @NonNull Button sendDeveloper, @NonNull Button exitButton) {
    this.rootView = rootView;
    this.webMap = webMap;
    this.progressBarDownload = progressBarDownload;
    this.gps = gps;
    this.notifLayout = notifLayout;
    this.message = message;
    this.errorFrame = errorFrame;
    this.sendDeveloper = sendDeveloper;
    this.exitButton = exitButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so parent only supplies layout params; attachToParent true with
    // a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every one of these eight views is required. The first missing one, in the order below, is
   * named in the NullPointerException. A layout variant lacking any of them cannot be bound.
   */
  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that after a break it still holds the id that was not found.
    missingId: {
      id = R.id.webMap;
      WebView webMap = ViewBindings.findChildViewById(rootView, id);
      if (webMap == null) {
        break missingId;
      }
      id = R.id.progressBarDownload;
      ProgressBar progressBarDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressBarDownload == null) {
        break missingId;
      }
      id = R.id.gps;
      Button gps = ViewBindings.findChildViewById(rootView, id);
      if (gps == null) {
        break missingId;
      }
      id = R.id.notifLayout;
      LinearLayout notifLayout = ViewBindings.findChildViewById(rootView, id);
      if (notifLayout == null) {
        break missingId;
      }
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }
      id = R.id.error_frame;
      LinearLayout errorFrame = ViewBindings.findChildViewById(rootView, id);
      if (errorFrame == null) {
        break missingId;
      }
      id = R.id.send_developer;
      Button sendDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (sendDeveloper == null) {
        break missingId;
      }
      id = R.id.exit_button;
      Button exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }
      // The root must be a FrameLayout; a layout whose root is another type fails this cast.
      return new FragmentMainBinding((FrameLayout) rootView, webMap, progressBarDownload, gps, notifLayout, message, errorFrame, sendDeveloper, exitButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

package in_s.plyask.tca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import in_s.plyask.tca.R;

/** Hand-written equivalent of what AGP's view binding generates for res/layout/activity_send_log.xml. */
public final class ActivitySendLogBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final TextView errorMessage;
  @NonNull public final Button send;
  @NonNull public final Button sendReport;

  private ActivitySendLogBinding(@NonNull LinearLayout rootView, @NonNull TextView errorMessage, @NonNull Button send, @NonNull Button sendReport) {
    this.rootView = rootView;
    this.errorMessage = errorMessage;
    this.send = send;
    this.sendReport = sendReport;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySendLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySendLogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand, so parent only lends layout params. A null parent with
    // attachToParent true throws.
    View root = inflater.inflate(R.layout.activity_send_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySendLogBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so a break leaves id naming the first missing
    // view in this order.
    missingId: {
      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }
      id = R.id.send;
      Button send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }
      id = R.id.sendReport;
      Button sendReport = ViewBindings.findChildViewById(rootView, id);
      if (sendReport == null) {
        break missingId;
      }
      // The root must be a LinearLayout; any other type fails this cast.
      return new ActivitySendLogBinding((LinearLayout) rootView, errorMessage, send, sendReport);
    }
    // The resource name turns the numeric id into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

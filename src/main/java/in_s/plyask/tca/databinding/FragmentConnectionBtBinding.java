package in_s.plyask.tca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import in_s.plyask.tca.R;

/** Hand-written equivalent of what AGP's view binding generates for res/layout/fragment_connection_bt.xml. */
public final class FragmentConnectionBtBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final TextView itemNumber;
  @NonNull public final TextView content;

  private FragmentConnectionBtBinding(@NonNull LinearLayout rootView, @NonNull TextView itemNumber, @NonNull TextView content) {
    this.rootView = rootView;
    this.itemNumber = itemNumber;
    this.content = content;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConnectionBtBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConnectionBtBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so parent only gives layout params; attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_connection_bt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectionBtBinding bind(@NonNull View rootView) {
    int id;
    // Lookups search below rootView in this order; id stays on the first missing one for the
    // message.
    missingId: {
      id = R.id.item_number;
      TextView itemNumber = ViewBindings.findChildViewById(rootView, id);
      if (itemNumber == null) {
        break missingId;
      }
      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }
      // The root must be a LinearLayout, else ClassCastException.
      return new FragmentConnectionBtBinding((LinearLayout) rootView, itemNumber, content);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

package in_s.plyask.tca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import in_s.plyask.tca.R;

/** Hand-written equivalent of what AGP's view binding generates for res/layout/fragment_permission_launch.xml. */
public final class FragmentPermissionLaunchBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final RecyclerView listView;
  @NonNull public final Button permButton;
  @NonNull public final Button exitButton;

  private FragmentPermissionLaunchBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView listView, @NonNull Button permButton, @NonNull Button exitButton) {
    this.rootView = rootView;
    this.listView = listView;
    this.permButton = permButton;
    this.exitButton = exitButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPermissionLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPermissionLaunchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_permission_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPermissionLaunchBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order decides which id is reported when several are missing: listView, then
    // perm_button, then exit_button.
    missingId: {
      id = R.id.listView;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }
      id = R.id.perm_button;
      Button permButton = ViewBindings.findChildViewById(rootView, id);
      if (permButton == null) {
        break missingId;
      }
      id = R.id.exit_button;
      Button exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }
      // The root must be a LinearLayout; another root type fails this cast.
      return new FragmentPermissionLaunchBinding((LinearLayout) rootView, listView, permButton, exitButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

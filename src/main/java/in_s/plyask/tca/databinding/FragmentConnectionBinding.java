package in_s.plyask.tca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import in_s.plyask.tca.R;

/** Hand-written equivalent of what AGP's view binding generates for res/layout/fragment_connection.xml. */
public final class FragmentConnectionBinding implements ViewBinding {
  @NonNull private final RecyclerView rootView;
  @NonNull public final RecyclerView list;

  private FragmentConnectionBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConnectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectionBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at runtime: a null root would pass both casts and give a binding of
    // nulls.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root RecyclerView is itself list, so both fields hold one view.
    return new FragmentConnectionBinding((RecyclerView) rootView, (RecyclerView) rootView);
  }
}

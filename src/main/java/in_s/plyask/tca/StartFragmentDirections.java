/*
 * Supplies two argument-free navigation actions that leave the start fragment, one to the main
 * fragment and one to the permissions dialog.
 */
package in_s.plyask.tca;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class StartFragmentDirections {
  /**
   * Private constructor keeps this a static-only holder.
   */
  private StartFragmentDirections() {
  }

  public static NavDirections actionStartFragmentToMainFragment() {
    return new ActionOnlyNavDirections(R.id.action_startFragment_to_mainFragment);
  }

  public static NavDirections actionStartFragmentToPermssionsDialog() {
    return new ActionOnlyNavDirections(R.id.action_startFragment_to_permssionsDialog);
  }
}

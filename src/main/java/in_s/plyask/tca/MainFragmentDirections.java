/*
 * Builds the argument-free navigation action that moves from the main fragment to the permissions
 * dialog.
 */
package in_s.plyask.tca;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class MainFragmentDirections {
  /**
   * Private constructor keeps this a static-only holder.
   */
  private MainFragmentDirections() {
  }

  public static NavDirections actionMainFragmentToPermssionsDialog() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_permssionsDialog);
  }
}

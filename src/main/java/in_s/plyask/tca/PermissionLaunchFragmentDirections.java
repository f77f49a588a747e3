/*
 * Supplies four navigation actions that leave the permission launch fragment: one to the start
 * fragment, and one each to the activity mode, geo permission and memory permission dialogs.
 */
package in_s.plyask.tca;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class PermissionLaunchFragmentDirections {
  private PermissionLaunchFragmentDirections() {
  }

  /**
   * Each factory wraps one action id from this package's R.id table in a direction that carries no
   * arguments, so the id alone decides the destination.
   */
  public static NavDirections actionPermissionLaunchFragmentToStartFragment() {
    return new ActionOnlyNavDirections(R.id.action_permissionLaunchFragment_to_startFragment);
  }

  public static NavDirections actionPermissionLaunchFragmentToActivityModeDialog() {
    return new ActionOnlyNavDirections(R.id.action_permissionLaunchFragment_to_activityModeDialog);
  }

  public static NavDirections actionPermissionLaunchFragmentToGeoPermissionDialog() {
    return new ActionOnlyNavDirections(R.id.action_permissionLaunchFragment_to_geoPermissionDialog);
  }

  public static NavDirections actionPermissionLaunchFragmentToMemoryPermissionDialog() {
    return new ActionOnlyNavDirections(R.id.action_permissionLaunchFragment_to_memoryPermissionDialog);
  }
}

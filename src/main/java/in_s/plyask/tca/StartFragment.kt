/*
 * Navigates to the main fragment first, then runs the base class's file-loading step.
 */
package in_s.plyask.tca

import androidx.navigation.fragment.findNavController

class StartFragment : StartFragmentBase() {
    override fun startLoadFiles() {
        findNavController().navigate(R.id.action_startFragment_to_mainFragment)
        super.startLoadFiles()
    }
}

/*
 * Concrete fragment whose behaviour all comes from MainFragmentBase.
 */
package in_s.plyask.tca

class MainFragment : MainFragmentBase()

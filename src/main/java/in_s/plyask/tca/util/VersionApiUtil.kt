/*
 * Answers Android version checks by comparing Build.VERSION.SDK_INT with a Build.VERSION_CODES
 * constant. "less" functions mean strictly below that level, and "moreEqual" functions mean at or
 * above it.
 */
package in_s.plyask.tca.util

import android.os.Build

object VersionApiUtil {
    fun lessApiR(): Boolean {
        // lessApiR and moreEqualApiR always return opposite values, and so do lessApiTIRAMISU and
        // moreEqualApiTIRAMISU.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
    }

    fun moreEqualApiR(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    fun moreEqualApiS(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    fun moreEqualApiTIRAMISU(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    fun lessApiTIRAMISU(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
    }

    fun lessApiQ(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }

    fun moreEqualApiM(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }
    fun moreEqualApiKITKAT(): Boolean{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }

    fun moreEqualApiN(): Boolean{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    fun moreEqualApiO(): Boolean{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

}

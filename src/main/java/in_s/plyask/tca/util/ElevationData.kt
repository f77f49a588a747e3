package in_s.plyask.tca.util

import com.google.gson.Gson

/**
 * Elevations in metres of the requested points; toString gives the JSON body of the answer,
 * e.g. {"elevations":[154]}.
 */
data class ElevationData(val elevations: List<Int>) {
    /**
     * The property name is the JSON key, so renaming it changes the answer.
     */
    override fun toString(): String = Gson().toJson(this)
}

/*
 * Checks whether a text starts with the "<TC" marker and sorts tile coordinates into "ukr", "msk"
 * or "n". It does this with fixed x/y boxes for zoom levels 10 to 17.
 */
package in_s.plyask.tca.util

object TcaFilter {
    fun isTcaMessage(text: String): Boolean {
        // The length check keeps subSequence(0, 3) from throwing. "<TC" itself, with length 3,
        // returns true, and "<T" returns false.
        return if (text.length > 2) {
            text.subSequence(0, 3) == "<TC"
        } else {
            false
        }
    }

    /**
     * Each box has inclusive lower bounds and exclusive upper bounds. The bounds about double per
     * zoom step, for example 574, 1149, 2299. Any z outside 10 to 17 always gives "n".
     */
    fun getTypeMbTiles(x: Int, y: Int, z: Int): String {
        var type = "n"

        // Example: x=600, y=350, z=10 matches here and gives "ukr".
        if (((x >= 574) && (x < 627)) && ((y >= 335) && (y < 371)) && (z == 10)) {
            type = "ukr"
            return type
        }

        if (((x >= 1149) && (x < 1254)) && ((y >= 670) && (y < 742)) && (z == 11)) {
            type = "ukr"
            return type
        }

        if (((x >= 2299) && (x < 2507)) && ((y >= 1341) && (y < 1484)) && (z == 12)) {
            type = "ukr"
            return type
        }

        if (((x >= 4598) && (x < 5013)) && ((y >= 2690) && (y < 2968)) && (z == 13)) {
            type = "ukr"
            return type
        }
        if (((x >= 9196) && (x < 10026)) && ((y >= 5381) && (y < 5935)) && (z == 14)) {
            type = "ukr"
            return type
        }

        if (((x >= 18392) && (x < 20051)) && ((y >= 10735) && (y < 11844)) && (z == 15)) {
            type = "ukr"
            return type
        }

        if (((x >= 36784) && (x < 40102)) && ((y >= 21526) && (y < 23737)) && (z == 16)) {
            type = "ukr"
            return type
        }

        if (((x >= 73595) && (x < 80183)) && ((y >= 43069) && (y < 47465)) && (z == 17)) {
            type = "ukr"
            return type
        }




        // "msk" boxes are checked only after every "ukr" box has failed. Example: x=615, y=320,
        // z=10 fails the "ukr" y range, which starts at 335, and matches here.
        if (((x >= 611) && (x < 627)) && ((y >= 313) && (y < 328)) && (z == 10)) {
            type = "msk"
            return type
        }


        if (((x >= 1223) && (x < 1253)) && ((y >= 627) && (y < 656)) && (z == 11)) {
            type = "msk"
            return type
        }


        if (((x >= 2447) && (x < 2506)) && ((y >= 1255) && (y < 1311)) && (z == 12)) {
            type = "msk"
            return type
        }

        if (((x >= 4895) && (x < 5011)) && ((y >= 2511) && (y < 2621)) && (z == 13)) {
            type = "msk"
            return type
        }

        if (((x >= 9791) && (x < 10022)) && ((y >= 5022) && (y < 5241)) && (z == 14)) {
            type = "msk"
            return type
        }


        if (((x >= 19583) && (x < 20044)) && ((y >= 10045) && (y < 10482)) && (z == 15)) {
            type = "msk"
            return type
        }

        if (((x >= 39166) && (x < 40088)) && ((y >= 20091) && (y < 20963)) && (z == 16)) {
            type = "msk"
            return type
        }

        if (((x >= 78333) && (x < 80175)) && ((y >= 40182) && (y < 41926)) && (z == 17)) {
            type = "msk"
            return type
        }


        return type
    }


}

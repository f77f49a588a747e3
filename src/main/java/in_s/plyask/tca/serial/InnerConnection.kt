/*
 * Data class holding one integer amount, with generated equality.
 */
package in_s.plyask.tca.serial

data class InnerConnection(val amount : Int)

/*
 * Pairs a destination name from AddressesList with its one-byte frame address.
 */
package in_s.plyask.tca.serial

data class AddressBoard(val name: AddressesList, val address: Byte)

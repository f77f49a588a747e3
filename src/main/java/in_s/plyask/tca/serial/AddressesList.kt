/*
 * Names the destinations that an AddressBoard can map to an address byte.
 */
package in_s.plyask.tca.serial

enum class AddressesList {
    DEFAULT,
    GPS
}

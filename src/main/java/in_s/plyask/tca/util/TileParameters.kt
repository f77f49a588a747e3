package in_s.plyask.tca.util

/**
 * Groups a tile's x, y and z coordinates with its row and yr values.
 */
data class TileParameters(val x: Int, val y: Int, val z: Int, val row: String, val yr: Int)

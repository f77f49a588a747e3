/*
 * Pairs an asset entry name with an InputStream for reading its content.
 */
package in_s.plyask.tca.util

import java.io.InputStream

data class ZipAssetFile(val name: String, val data: InputStream)

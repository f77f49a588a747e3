package in_s.plyask.tca.data

import in_s.plyask.tca.openapi.OpenOperationData
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Contiene informacion de un archivo y el tiempo desde la última operación.
 */
data class OpenDataFile(
    val fis: FileInputStream?,
    val fos: FileOutputStream?,
    val operationData: OpenOperationData,
    var timeLastOperation: Long
)

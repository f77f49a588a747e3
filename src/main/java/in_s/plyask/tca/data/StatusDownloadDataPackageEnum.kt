package in_s.plyask.tca.data

/**
 * States of a data package across download, move, deletion and lookup.
 */
enum class StatusDownloadDataPackageEnum {
    DOWNLOAD,
    START_DOWNLOAD,
    ERROR_DOWNLOAD,
    CANCEL_DOWNLOAD,
    /** Reanudar descarga. */
    RETRY_DOWNLOAD,
    /** Error al mover el archivo. */
    ERROR_MOVED,
    DELETE_PACKAGE,
    ERR0R_DELETE_PACKAGE,
    NOT_FOUND_PACKAGE;

}

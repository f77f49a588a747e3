/*
 * Seven move-operation statuses; ordinals follow declaration order, from START_OPERATION at zero.
 */
package in_s.plyask.tca.data.webview

enum class StatusMoveOperationEnum {
    START_OPERATION,
    ERROR_SIZE,
    NOT_FOUND_SD,
    NOT_FOUND_ORIGIN_FOLDER,
    FOUND_TARGET_FOLDER,
    PROGRAM_ERROR,
    NO_NATIVE_SD
}

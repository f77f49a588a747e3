/*
 * Three move states; ordinals follow declaration order, with SUCCESS at zero.
 */
package in_s.plyask.tca.data.webview

enum class StatusMoveEnum {
    SUCCESS,
    FAIL,
    WORK
}

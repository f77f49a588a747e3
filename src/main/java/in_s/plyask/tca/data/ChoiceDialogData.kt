/*
 * Holds a dialog's message and its two button labels, and is Serializable as one object.
 */
package in_s.plyask.tca.data

import java.io.Serializable

data class ChoiceDialogData(
    val textDialog: String,
    val positiveText: String,
    val negativeText: String
) : Serializable

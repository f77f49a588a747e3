package in_s.plyask.tca.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import in_s.plyask.tca.R
import in_s.plyask.tca.data.ChoiceDialogData

/**
 * Asks one question with two answers; the chosen button's callback gets the code the dialog was
 * shown with. It cannot be dismissed without an answer, since the caller waits for one.
 */
class ChoiceDialog(
    private val data: ChoiceDialogData,
    private val listener: NoticeDialogListener,
    private val code: Int
) : DialogFragment(R.layout.fragment_choice_dialog) {

    interface NoticeDialogListener {
        fun onDialogPositiveClick(code: Int)
        fun onDialogNegativeClick(code: Int)
    }

    init {
        isCancelable = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.text_dialog).text = data.textDialog
        view.findViewById<Button>(R.id.choice_storage).apply {
            text = data.positiveText
            setOnClickListener {
                dismiss()
                listener.onDialogPositiveClick(code)
            }
        }
        view.findViewById<Button>(R.id.choice_SD).apply {
            text = data.negativeText
            setOnClickListener {
                dismiss()
                listener.onDialogNegativeClick(code)
            }
        }
    }
}

package in_s.plyask.tca.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel

import in_s.plyask.tca.R
import in_s.plyask.tca.data.ChoiceDialogData

/**
 * Asks one question with two answers; the chosen button's callback gets the code the dialog was
 * shown with. It cannot be dismissed without an answer, since the caller waits for one.
 *
 * Android re-creates a shown dialog with its activity through the no-argument constructor: the
 * question and the code come back from the arguments, the listener from [Asker].
 */
class ChoiceDialog() : DialogFragment(R.layout.fragment_choice_dialog) {

    constructor(data: ChoiceDialogData, listener: NoticeDialogListener, code: Int) : this() {
        // Arguments survive the activity's re-creation; the listener does not, so it is kept
        // outside the bundle.
        arguments = bundleOf(DATA to data, CODE to code)
        this.listener = listener
    }

    interface NoticeDialogListener {
        fun onDialogPositiveClick(code: Int)
        fun onDialogNegativeClick(code: Int)
    }

    /** Keeps the listener through the activity's re-creation. */
    class Asker : ViewModel() {
        var listener: NoticeDialogListener? = null
    }

    // Null in a dialog that Android re-created, until a screen asks again (see show).
    private var listener: NoticeDialogListener? = null
    private val asker: Asker by viewModels()
    /**
     * Only valid once the secondary constructor has set arguments; otherwise requireArguments
     * throws IllegalStateException.
     */
    private val data get() = requireArguments().getSerializable(DATA) as ChoiceDialogData
    private val code get() = requireArguments().getInt(CODE)

    init {
        isCancelable = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copies the listener into Asker, whose ViewModel outlives this instance; a re-created
        // instance has none to copy.
        listener?.let { asker.listener = it }
    }

    /**
     * A screen re-created with the activity asks its question again: the dialog Android restored
     * takes it as its listener, and no second dialog shows.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val restored = manager.findFragmentByTag(tag) as? ChoiceDialog
        // Only a restored dialog still waiting for a listener is reused; otherwise a new dialog is
        // shown.
        if (restored != null && restored.listener == null) {
            restored.listener = listener
            restored.asker.listener = listener
        } else {
            super.show(manager, tag)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.text_dialog).text = data.textDialog
        view.findViewById<Button>(R.id.choice_storage).apply {
            text = data.positiveText
            setOnClickListener {
                dismiss()
                // Goes through asker, not the field: a re-created dialog gets its listener only
                // there. Until one is set, a click just closes the dialog.
                asker.listener?.onDialogPositiveClick(code)
            }
        }
        view.findViewById<Button>(R.id.choice_SD).apply {
            text = data.negativeText
            setOnClickListener {
                dismiss()
                asker.listener?.onDialogNegativeClick(code)
            }
        }
    }

    private companion object {
        const val DATA = "data"
        const val CODE = "code"
    }
}

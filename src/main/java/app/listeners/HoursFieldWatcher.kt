/*
 * Watches an hours text input, and once its text is exactly two characters long, it makes the
 * given `field` focusable in touch mode and moves focus to it.
 */
package app.listeners

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class HoursFieldWatcher(val field: EditText) : TextWatcher {
    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // move focus to the next field once two digits are entered
        if (s.length == 2)
        {
            field.isFocusableInTouchMode = true
            field.requestFocus()
        }
    }

}

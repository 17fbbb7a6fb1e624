package com.alrafen.sociabatt.utilities

import android.util.Patterns
import android.widget.EditText
import com.alrafen.sociabatt.R
import java.util.Calendar

/**
 * Form checks. Each returns true when the field is acceptable; the checks that show an error set
 * it on the field when it is not, and clear it when it is.
 */
object InputValidation {

    /**
     * The trimmed text must not be empty.
     */
    fun hasText(editText: EditText): Boolean {
        val text = editText.text.toString().trim()
        editText.error = null
        if (text.isEmpty()) {
            editText.error = editText.context.getString(R.string.msg_field_required)
            return false
        }
        return true
    }

    /**
     * The same test as hasText without touching the field's error, for forms that show their
     * state through the submit button instead.
     */
    fun emptyText(editText: EditText): Boolean {
        return editText.text.toString().trim().isNotEmpty()
    }

    /**
     * True when the text has at least minLength characters, despite the name.
     */
    fun isLenghtShort(editText: EditText, minLength: Int): Boolean {
        val text = editText.text.toString().trim()
        editText.error = null
        if (text.length < minLength) {
            editText.error = editText.context.getString(R.string.msg_min_length, minLength)
            return false
        }
        return true
    }

    /**
     * An empty field passes only when it is not required.
     */
    fun isEmailAddress(editText: EditText, required: Boolean): Boolean {
        val text = editText.text.toString().trim()
        editText.error = null
        if (text.isEmpty()) {
            if (required) {
                editText.error = editText.context.getString(R.string.msg_field_required)
                return false
            }
            return true
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            editText.error = editText.context.getString(R.string.msg_invalid_email)
            return false
        }
        return true
    }

    /**
     * 1 when the year lies between 1900 and the current year, else 0.
     */
    fun isBirthdayValid(year: Int): Int {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        return if (year in 1900..currentYear) 1 else 0
    }
}

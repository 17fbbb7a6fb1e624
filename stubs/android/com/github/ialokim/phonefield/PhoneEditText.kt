// Replacement for the phone-number field of the phone field library, which no registry serves here: a
// LinearLayout holding one phone EditText. A number is valid when it is plausible in international form:
// "+" or "00" and 8 to 15 digits not starting with 0, or a national number (6 to 12 digits, a leading 0 dropped)
// put after the calling code of the device's country when that code is known here.
package com.github.ialokim.phonefield

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import java.util.Locale

class PhoneEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val editText: EditText = EditText(context)

    init {
        orientation = HORIZONTAL
        editText.inputType = InputType.TYPE_CLASS_PHONE
        addView(editText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    /** The text as typed. */
    val rawInput: String
        get() = editText.text?.toString() ?: ""

    val isValid: Boolean
        get() = toE164(rawInput) != null

    /** The number as "+" and digits (e.g. "+33612345678"), or "" when it is not valid. */
    val phoneNumberE164: String
        get() = toE164(rawInput) ?: ""

    fun setPhoneNumber(phoneNumber: String) {
        editText.setText(phoneNumber)
    }

    private fun toE164(input: String): String? {
        val text = input.trim()
        if (text.isEmpty() || !SHAPE.matches(text)) return null
        val digits = text.filter { it.isDigit() }
        val international = when {
            text.startsWith("+") -> digits
            text.startsWith("00") -> digits.substring(2)
            else -> {
                val national = digits.removePrefix("0")
                if (national.length !in 6..12) return null
                val code = CALLING_CODES[Locale.getDefault().country] ?: return null
                code + national
            }
        }
        if (international.length !in 8..15 || international[0] == '0') return null
        return "+$international"
    }

    private companion object {
        /** Digits with the usual separators, an optional leading "+". */
        val SHAPE = Regex("\\+?[0-9 ().\\-/]+")

        val CALLING_CODES = mapOf(
            "US" to "1", "CA" to "1", "GB" to "44", "IE" to "353", "FR" to "33", "BE" to "32", "CH" to "41",
            "DE" to "49", "AT" to "43", "NL" to "31", "LU" to "352", "ES" to "34", "PT" to "351", "IT" to "39",
            "SE" to "46", "NO" to "47", "DK" to "45", "FI" to "358", "PL" to "48", "GR" to "30", "TR" to "90",
            "RU" to "7", "IN" to "91", "CN" to "86", "JP" to "81", "AU" to "61", "BR" to "55", "MX" to "52",
            "MA" to "212", "DZ" to "213", "TN" to "216", "EG" to "20", "SA" to "966", "AE" to "971", "LB" to "961"
        )
    }
}

/*
 * Lets the user pick the app language among French, English, Arabic or the device language, shown
 * as four radio buttons. On creation the choice stored under "keyLan" decides which button starts
 * checked. Each click then checks that button by hand, updates the session user's language,
 * applies the locale through LocalHelper and stores the choice. The activity is then recreated so
 * its views are rebuilt in the new language.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.LocalHelper

class ChangeLanguageActivity : BaseActivity(), View.OnClickListener {
    private var radioButtonEn: RadioButton? = null
    private var radioButtonFr: RadioButton? = null
    private var radioButtonAr: RadioButton? = null
    private var radioButtonDeviceLan: RadioButton? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language2)
        setupActionBar()
        setupView()
    }

    private fun setupView() {
        radioButtonEn = findViewById(R.id.radio_language_english)
        radioButtonFr = findViewById(R.id.radio_language_french)
        radioButtonAr = findViewById(R.id.radio_language_arab)
        radioButtonDeviceLan = findViewById(R.id.radio_language_device)
        // Any stored value other than "fr", "en" or "ar" lands in the else branch and checks the
        // device button. That includes the "lanDevice" marker saved by the device option.
        val lanSharedPreferences = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        when (lanSharedPreferences){
            "fr" -> radioButtonFr?.isChecked = true
            "en" -> radioButtonEn?.isChecked = true
            "ar" -> radioButtonAr?.isChecked = true
            else -> radioButtonDeviceLan?.isChecked = true
        }
        // The activity itself listens to all four buttons, so onClick must switch on the view id.
        // Any other id reaches its throwing else branch.
        radioButtonFr?.setOnClickListener(this)
        radioButtonEn?.setOnClickListener(this)
        radioButtonAr?.setOnClickListener(this)
        radioButtonDeviceLan?.setOnClickListener(this)
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Each branch checks its own button and unchecks the other three explicitly, so
            // exactly one button shows as selected after the click.
            R.id.radio_language_french -> {
                radioButtonFr?.isChecked = true
                radioButtonEn?.isChecked = false
                radioButtonAr?.isChecked = false
                radioButtonDeviceLan?.isChecked = false
                getSessionUser()?.userLanguage = "fr"
                LocalHelper.setLocale(this, "fr")
                Helper.saveSharedPreference("keyLan", "fr", "keysharedLan")
            }
            R.id.radio_language_english -> {
                radioButtonEn?.isChecked = true
                radioButtonFr?.isChecked = false
                radioButtonAr?.isChecked = false
                radioButtonDeviceLan?.isChecked = false
                getSessionUser()?.userLanguage = "en"
                LocalHelper.setLocale(this, "en")
                Helper.saveSharedPreference("keyLan", "en", "keysharedLan")
            }
            R.id.radio_language_arab -> {
                radioButtonAr?.isChecked = true
                radioButtonFr?.isChecked = false
                radioButtonEn?.isChecked = false
                radioButtonDeviceLan?.isChecked = false
                getSessionUser()?.userLanguage = "ar"
                LocalHelper.setLocale(this, "ar")
                Helper.saveSharedPreference("keyLan", "ar", "keysharedLan")
            }
            // The device branch stores the marker "lanDevice" rather than the resolved code. With
            // a device language of "en" the locale becomes "en", yet the next visit checks the
            // device button, not English.
            R.id.radio_language_device -> {
                radioButtonDeviceLan?.isChecked = true
                radioButtonFr?.isChecked = false
                radioButtonEn?.isChecked = false
                radioButtonAr?.isChecked = false
                val lan = Helper.deviceLanguage
                getSessionUser()?.userLanguage = lan
                LocalHelper.setLocale(this, lan)
                Helper.saveSharedPreference("keyLan", "lanDevice", "keysharedLan")
            }
            else -> throw IllegalStateException("Unexpected value: " + v.id)
        }
        // recreate() runs onCreate again with the new locale applied. This inflates the layout in
        // that language and reads the stored choice again to check the matching button.
        resetTitles()
        recreate()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun startClearActivity(cls: Class<*>) {
        val intent = Intent(
            this,
            cls
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }
}

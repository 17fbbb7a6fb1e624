package com.alrafen.sociabatt.view

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alrafen.sociabatt.R

/**
 * Static "about" screen opened from the settings: the app name, its version and a short text.
 */
class AboutusActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aboutus)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val txtVersion = findViewById<TextView>(R.id.about_version)
        // The version line is hidden when the package gives no version name.
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        if (versionName != null) {
            txtVersion.text = resources.getString(R.string.lc_about_version, versionName)
        } else {
            txtVersion.visibility = View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}

package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.preferences.PrefManager

/**
 * First-launch screen. Its button marks the first launch as done, so the splash screen goes
 * straight to sign-in next time, and opens SocialLoginActivity.
 */
class WelcomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        supportActionBar?.hide()

        findViewById<Button>(R.id.btn_welcome_start).setOnClickListener {
            PrefManager.instance.setFirstTimeLaunch(false)
            startActivity(Intent(this@WelcomeActivity, SocialLoginActivity::class.java))
            finish()
        }
    }
}

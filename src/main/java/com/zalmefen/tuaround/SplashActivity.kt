/*
 * Shows the splash layout for 3000 ms, then closes and opens the main screen if the privacy policy
 * was already accepted, or the policy screen otherwise.
 */
package com.zalmefen.tuaround

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.zalmefen.tuaround.data.UsageHandler

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        Handler(Looper.getMainLooper()).postDelayed({
            // Finishing first keeps the splash out of the task, so Back never returns to it.
            finish()
            if(UsageHandler.shared.isAcceptedPrivacy()) {
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                startActivity(Intent(this, PolicyActivity::class.java))
            }

        }, 3000L)
    }
}

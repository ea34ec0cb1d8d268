package com.zalmefen.tuaround

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.zalmefen.tuaround.data.UsageHandler

class PolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)

        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).loadUrl("https://web.service.example/privacy_policy")

        findViewById<Button>(R.id.cancelbn).setOnClickListener {
            // Declining closes this activity and every one below it in the task, ending the app.
            finishAffinity();
        }
        findViewById<Button>(R.id.acceptbn).setOnClickListener {
            // Stored before starting MainActivity so the splash skips this screen next launch.
            // This activity then closes, so Back on the main screen does not return to it.
            UsageHandler.shared.acceptPrivacy()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}

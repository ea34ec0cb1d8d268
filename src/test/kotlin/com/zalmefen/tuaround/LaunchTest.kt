/*
 * Checks the launch path through the privacy policy. launch() first yields the policy screen.
 * Accepting starts MainActivity and records the acceptance in UsageHandler.shared, after which a
 * new launch opens MainActivity directly. The second test checks that the policy screen's web view
 * loads the policy page and that cancelling finishes the activity.
 */
package com.zalmefen.tuaround

import android.app.Activity
import android.widget.Button
import com.zalmefen.tuaround.data.UsageHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun splashOpensPolicyFirstThenMainOnceAccepted() {
        val policy = launch()
        assertTrue(policy is PolicyActivity)
        policy.findViewById<Button>(R.id.acceptbn).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(policy).nextStartedActivity.component!!.className)
        assertTrue(UsageHandler.shared.isAcceptedPrivacy())
        assertTrue(launch() is MainActivity)
    }

    @Test
    fun policyLoadsItsPageAndCancelClosesTheApp() {
        val policy = launch()
        assertTrue(policy is PolicyActivity)
        assertEquals("https://web.service.example/privacy_policy", shadowOf(policy.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        policy.findViewById<Button>(R.id.cancelbn).performClick()
        assertTrue(policy.isFinishing)
    }
}

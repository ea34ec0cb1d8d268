package com.zalmefen.tuaround

import android.app.Activity
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as the launcher does: the manifest's launcher activity, then what it opens after 3 s. */
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    return follow(splash)
}

/** Creates, starts and shows the activity that [from] started last. */
fun follow(from: Activity): Activity = start(shadowOf(from).nextStartedActivity)

@Suppress("UNCHECKED_CAST")
private fun start(intent: android.content.Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

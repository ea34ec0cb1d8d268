/*
 * Holds app-wide helpers in a companion object: the realtime socket endpoint and path, one shared
 * blocking loading dialog that showLoading and hideLoading show and dismiss, and Snackbar alerts
 * posted on an activity's content view.
 */
package com.zalmefen.tuaround

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar

class Constant {
    companion object {
        /**
         * Taken from the JVM system property when it is set, otherwise the default string is used.
         */
        val socketioUrl = System.getProperty("tuaround.socketio", "https://realtime-service.example")
        const val socketioPath = "/ws/socket.io"

        /**
         * Points at the most recent loading dialog; hideLoading dismisses whichever one is stored
         * here.
         */
        private var alertDialog:AlertDialog? = null

        fun showLoading(context: Context) {
            val builder = AlertDialog.Builder(context)
            builder.setView(R.layout.progress_dialog_layout)

            builder.setCancelable(false)

            // Each call builds a fresh dialog and replaces the stored reference.
            alertDialog = builder.create()
            // A transparent window background leaves only the progress layout visible.
            alertDialog!!.window!!.setBackgroundDrawable(
                ColorDrawable(
                    Color.TRANSPARENT
                ))

            // Then show it
            if(!alertDialog!!.isShowing) alertDialog!!.show()
        }

        fun hideLoading() {
            // showLoading must have run first; otherwise the reference is null and !! throws.
            alertDialog!!.dismiss()
        }

        fun alertConnectionFail(activity: Activity) {
            alert(activity, R.string.connection_fail_desc)

        }

        /**
         * Anchored to the activity's root content view. The Close action has an empty handler, and
         * tapping it simply dismisses the Snackbar.
         */
        fun alert(activity: Activity, msgResId: Int, length:Int = Snackbar.LENGTH_LONG) {
            Snackbar.make(activity.findViewById(android.R.id.content), msgResId, length)
                .setAction(R.string.close) { }
                .show()
        }

        fun alert(activity: Activity, message: String, length:Int = Snackbar.LENGTH_LONG) {
            Snackbar.make(activity.findViewById(android.R.id.content), message, length)
                .setAction(R.string.close) { }
                .show()
        }
    }



}

/*
 * Stores a privacy-acceptance flag and the search history in the private SharedPreferences file
 * PREF. The history is kept as a serialized JSONArray string. The companion keeps one instance,
 * and init must be called before shared, which otherwise throws a NullPointerException.
 */
package com.zalmefen.tuaround.data

import android.content.Context
import org.json.JSONArray

class UsageHandler(private val context: Context) {

    companion object {
        private const val PREF = "PREF"
        private const val ACCEPT_PRIVACY_KEY = "ACCEPT_PRIVACY_KEY"

        private const val HISTORY_SEARCH_KEY = "HISTORY_SEARCH_KEY"

        private var instance: UsageHandler? = null
        fun init(context: Context) {
            if (instance == null) {
                instance = UsageHandler(context)
            }
        }

        val shared: UsageHandler
            get() = instance!!
    }

    fun isAcceptedPrivacy(): Boolean {
        val pref = this.context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The flag defaults to false until acceptPrivacy has run; there is no way to clear it.
        return pref.getBoolean(ACCEPT_PRIVACY_KEY, false)
    }

    fun acceptPrivacy() {
        val sharedPreferenece = this.context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val editor = sharedPreferenece.edit()
        editor.putBoolean(ACCEPT_PRIVACY_KEY, true)
        // apply writes to disk asynchronously, but reads made straight after it already see the
        // new value.
        editor.apply()
    }

    fun getHistorySearch(): JSONArray {
        return getDataArray(HISTORY_SEARCH_KEY)
    }

    fun setHistorySearch(data: JSONArray) {
        setDataArray(HISTORY_SEARCH_KEY, data)
    }

    private fun getDataArray(key: String): JSONArray {
        val pref = this.context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val str = pref.getString(key, null)
        // A missing or empty string gives a new empty array; a malformed string makes the
        // JSONArray constructor throw JSONException.
        if (str != null && str.isNotEmpty()) {
            return JSONArray(str)
        }
        return JSONArray()
    }

    private fun setDataArray(key: String, json: JSONArray) {
        val sharedPreferenece = this.context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val editor = sharedPreferenece.edit()
        // The whole array replaces the previous value, so callers must pass the full history, not
        // just new entries.
        editor.putString(key, json.toString())
        editor.apply()
    }
}

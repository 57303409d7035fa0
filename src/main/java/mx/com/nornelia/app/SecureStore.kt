package mx.com.nornelia.app

import android.content.Context

/**
 * The app's private settings file. commit() writes synchronously, so a queued order's connection
 * and PIN are on disk before the order is.
 */
class SecureStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("nornelia_seguro", Context.MODE_PRIVATE)
    fun get(key: String): String = prefs.getString(key, "") ?: ""
    fun set(key: String, value: String) { prefs.edit().putString(key, value).commit() }
}

/*
 * Stand-in for Tencent's MMKV, whose native library cannot load on the JVM that hosts this app
 * under Robolectric. Only the members that App and util/MMKVStore call are here. Values are kept
 * in the application's SharedPreferences, so they outlive a restart of the app.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    companion object {
        private var appContext: Context? = null

        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            return appContext!!.filesDir.absolutePath + "/mmkv"
        }

        fun defaultMMKV(): MMKV {
            val ctx = checkNotNull(appContext) { "MMKV.initialize(context) must be called first" }
            return MMKV(ctx.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
        }
    }
}

/*
 * The one place the repositories read and write key-value strings, on MMKV's default instance.
 * MMKV.initialize must have run first, which App.onCreate does.
 */
package com.garmeza.warrantynote.util

import com.tencent.mmkv.MMKV

object MMKVStore {

    private val mmkv: MMKV get() = MMKV.defaultMMKV()

    fun getString(key: String, default: String): String = mmkv.decodeString(key, default) ?: default

    fun putString(key: String, value: String) {
        mmkv.encode(key, value)
    }
}

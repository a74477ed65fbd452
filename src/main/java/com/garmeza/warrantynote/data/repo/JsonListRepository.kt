/*
 * The storage and observer logic that DeviceRepository, RepairRepository and CareLogRepository
 * share, in the shape of DiagnosticRepository: an in-memory list loaded once from one JSON string
 * in MMKVStore, rewritten whole on every change, with callbacks run on the same thread.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.garmeza.warrantynote.util.MMKVStore
import java.lang.reflect.Type

open class JsonListRepository<T>(
    private val key: String,
    private val listType: Type,
    private val idOf: (T) -> String,
    private val createdAtOf: (T) -> Long
) {
    private val gson = Gson()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false
    private val list = mutableListOf<T>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    /** 按创建时间倒序的新列表 */
    fun getAll(): List<T> = list.sortedByDescending { createdAtOf(it) }

    fun findById(id: String): T? = list.find { idOf(it) == id }

    fun count(): Int = list.size

    fun add(item: T) {
        list.add(0, item)
        save()
        notifyListeners()
    }

    fun update(item: T) {
        val idx = list.indexOfFirst { idOf(it) == idOf(item) }
        if (idx >= 0) {
            list[idx] = item
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        if (list.removeAll { idOf(it) == id }) {
            save()
            notifyListeners()
        }
    }

    fun clearAll() {
        list.clear()
        save()
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(key, "")
        if (json.isNotBlank()) {
            try {
                val loaded: MutableList<T> = gson.fromJson(json, listType)
                list.clear()
                list.addAll(loaded)
            } catch (_: Exception) {
                // 解析失败：清空
                list.clear()
            }
        }
    }

    private fun save() {
        try {
            MMKVStore.putString(key, gson.toJson(list))
        } catch (_: Exception) {
            // ignore
        }
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it.invoke() }
    }
}

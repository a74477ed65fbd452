/*
 * Keeps diagnostic records in an in-memory list that is loaded once from a single JSON string in
 * MMKVStore. Every change rewrites that whole JSON and then calls the registered callbacks on the
 * same thread. Until init has run, reads see only what was added in memory.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.data.model.DiagnosticRecord
import com.garmeza.warrantynote.util.MMKVStore

/**
 * 主诊断记录仓库（存储 + 观察者）。
 *
 * 存储：
 * - 使用 MMKV 存储一份完整 JSON。
 */
object DiagnosticRepository {

    /**
     * The whole list is stored under this one key as a single JSON array.
     */
    private const val KEY = "diagnostic_records_json_v1"

    private val gson = Gson()
    private val listeners = mutableListOf<() -> Unit>()

    /**
     * This guards load, so a second init cannot reload storage over changes made in memory.
     */
    private var initialized = false
    /**
     * New records go in at index 0, but getAll re-sorts by createdAt, so callers do not depend on
     * this order.
     */
    private val list = mutableListOf<DiagnosticRecord>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    /**
     * This returns a new sorted list, so callers cannot change the backing list through it.
     */
    fun getAll(): List<DiagnosticRecord> = list.sortedByDescending { it.createdAt }

    fun findById(id: String): DiagnosticRecord? = list.find { it.id == id }

    fun count(): Int = list.size

    fun add(record: DiagnosticRecord) {
        list.add(0, record)
        save()
        notifyListeners()
    }

    fun update(record: DiagnosticRecord) {
        // Only the first record with a matching id is replaced. An unknown id changes nothing and
        // triggers no save or notify.
        val idx = list.indexOfFirst { it.id == record.id }
        if (idx >= 0) {
            list[idx] = record
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        // Every record with this id is removed, duplicates included.
        val removed = list.removeAll { it.id == id }
        if (removed) {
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
        // Lambdas compare by reference, so unobserve only works with the same instance that was
        // passed here.
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        // A blank stored value leaves the list unchanged, which is empty on first init.
        val json = MMKVStore.getString(KEY, "")
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<MutableList<DiagnosticRecord>>() {}.type
                val loaded: MutableList<DiagnosticRecord> = gson.fromJson(json, type)
                list.clear()
                list.addAll(loaded)
            } catch (_: Exception) {
                // 解析失败：清空
                list.clear()
            }
        }
    }

    /**
     * A serialization or write failure is swallowed. The in-memory change stays, and storage keeps
     * the previous JSON.
     */
    private fun save() {
        try {
            val json = gson.toJson(list)
            MMKVStore.putString(KEY, json)
        } catch (_: Exception) {
            // ignore
        }
    }

    private fun notifyListeners() {
        // 同步回调（遍历副本）
        listeners.toList().forEach { it.invoke() }
    }
}

/*
 * Keeps the room and category tags that devices are filed under, as two JSON arrays in
 * MMKVStore. The first six rooms and the eight appliance types are the defaults, which the
 * settings screen does not let the user remove; resetToDefaults brings both lists back to them.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.domain.FaultDiagnosticEngine
import com.garmeza.warrantynote.util.MMKVStore

/** 房间 / 品类标签仓库。 */
object TagRepository {

    private const val KEY_ROOMS = "tag_rooms_json_v1"
    private const val KEY_CATEGORIES = "tag_categories_json_v1"

    val DEFAULT_ROOMS = listOf("客厅", "主卧", "次卧", "厨房", "卫生间", "阳台")
    val DEFAULT_CATEGORIES = FaultDiagnosticEngine.APPLIANCE_TYPES

    private val gson = Gson()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false
    private val roomList = DEFAULT_ROOMS.toMutableList()
    private val categoryList = DEFAULT_CATEGORIES.toMutableList()

    val rooms: List<String> get() = roomList.toList()
    val categories: List<String> get() = categoryList.toList()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load(KEY_ROOMS, roomList)
        load(KEY_CATEGORIES, categoryList)
    }

    /** 重名返回 false */
    fun addRoom(name: String): Boolean = addTo(roomList, KEY_ROOMS, name)

    fun addCategory(name: String): Boolean = addTo(categoryList, KEY_CATEGORIES, name)

    fun removeRoomAt(index: Int) = removeFrom(roomList, KEY_ROOMS, index)

    fun removeCategoryAt(index: Int) = removeFrom(categoryList, KEY_CATEGORIES, index)

    fun resetToDefaults(context: Context) {
        roomList.clear()
        roomList.addAll(DEFAULT_ROOMS)
        categoryList.clear()
        categoryList.addAll(DEFAULT_CATEGORIES)
        save(KEY_ROOMS, roomList)
        save(KEY_CATEGORIES, categoryList)
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun addTo(list: MutableList<String>, key: String, name: String): Boolean {
        val value = name.trim()
        if (value.isEmpty() || list.contains(value)) return false
        list.add(value)
        save(key, list)
        notifyListeners()
        return true
    }

    private fun removeFrom(list: MutableList<String>, key: String, index: Int) {
        if (index !in list.indices) return
        list.removeAt(index)
        save(key, list)
        notifyListeners()
    }

    private fun load(key: String, into: MutableList<String>) {
        val json = MMKVStore.getString(key, "")
        if (json.isBlank()) return
        try {
            val loaded: List<String> = gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
            into.clear()
            into.addAll(loaded)
        } catch (_: Exception) {
            // 解析失败：保留默认值
        }
    }

    private fun save(key: String, list: List<String>) {
        MMKVStore.putString(key, gson.toJson(list))
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it.invoke() }
    }
}

/*
 * Keeps Device records in MMKVStore under one JSON key, with the list and observer logic of
 * JsonListRepository.
 */
package com.garmeza.warrantynote.data.repo

import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.data.model.Device

/** 家电档案仓库（存储 + 观察者）。 */
object DeviceRepository : JsonListRepository<Device>(
    key = "devices_json_v1",
    listType = object : TypeToken<MutableList<Device>>() {}.type,
    idOf = { it.id },
    createdAtOf = { it.createdAt }
)

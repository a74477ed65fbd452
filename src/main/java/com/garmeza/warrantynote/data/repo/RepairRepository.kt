/*
 * Keeps Repair records in MMKVStore under one JSON key, with the list and observer logic of
 * JsonListRepository.
 */
package com.garmeza.warrantynote.data.repo

import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.data.model.Repair

/** 维修工单仓库（存储 + 观察者）。 */
object RepairRepository : JsonListRepository<Repair>(
    key = "repairs_json_v1",
    listType = object : TypeToken<MutableList<Repair>>() {}.type,
    idOf = { it.id },
    createdAtOf = { it.createdAt }
)

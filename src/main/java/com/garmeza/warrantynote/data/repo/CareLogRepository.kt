/*
 * Keeps CareLog records in MMKVStore under one JSON key, with the list and observer logic of
 * JsonListRepository.
 */
package com.garmeza.warrantynote.data.repo

import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.data.model.CareLog

/** 检修养护流水仓库（存储 + 观察者）。 */
object CareLogRepository : JsonListRepository<CareLog>(
    key = "care_logs_json_v1",
    listType = object : TypeToken<MutableList<CareLog>>() {}.type,
    idOf = { it.id },
    createdAtOf = { it.createdAt }
)

/*
 * Runs once when the process starts, preparing shared key-value storage, the five repositories and
 * the network client before any screen uses them; every setup call receives the Application itself
 * as its context.
 */
package com.garmeza.warrantynote

import android.app.Application
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.DiagnosticRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.net.api.ApiConfig
import com.garmeza.warrantynote.net.http.NetworkManager
import com.tencent.mmkv.MMKV

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // MMKV must be initialized before any MMKV instance is opened, so this call comes first.
        MMKV.initialize(this)
        DeviceRepository.init(this)
        RepairRepository.init(this)
        CareLogRepository.init(this)
        DiagnosticRepository.init(this)
        TagRepository.init(this)
        NetworkManager.init(this, baseUrl = ApiConfig.currentBaseUrl(isDebug = true))
    }
}

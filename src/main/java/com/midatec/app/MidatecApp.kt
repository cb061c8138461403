package com.midatec.app

import android.app.Application
import com.midatec.app.data.remote.RetrofitInstance
import com.midatec.app.service.NotificationChannels

open class MidatecApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set up in Application so it is ready before any Activity or service uses it.
        RetrofitInstance.init(this)
        // The chat channel exists even when no Activity is started.
        NotificationChannels.ensureChatChannel(this)
    }
}

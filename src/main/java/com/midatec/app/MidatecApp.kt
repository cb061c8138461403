/*
 * Sets up app-wide state at process start and gives WorkManager its configuration. onCreate
 * initializes RetrofitInstance and the chat notification channel before any activity runs. The
 * worker factory builds SendMessageWorker with a TokenManager and returns null for other class
 * names, so WorkManager creates those workers the default way.
 */
package com.midatec.app

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.RetrofitInstance
import com.midatec.app.service.NotificationChannels
import com.midatec.app.service.SendMessageWorker

open class MidatecApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        RetrofitInstance.init(this)
        NotificationChannels.ensureChatChannel(this)
    }

    // SendMessageWorker takes the TokenManager, so WorkManager makes it through this factory.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(object : WorkerFactory() {
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
                if (workerClassName == SendMessageWorker::class.java.name) {
                    SendMessageWorker(appContext, workerParameters, TokenManager(appContext))
                } else null
        }).build()
}

// Stand-in for Firebase Cloud Messaging's push-token API (no Firebase project or Play services
// here): it issues one push token per install of the app process. The Task type is the served
// play-services-tasks package.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = "push-" + UUID.randomUUID()

    /**
     * Always succeeds, whereas the real token task can fail.
     */
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}

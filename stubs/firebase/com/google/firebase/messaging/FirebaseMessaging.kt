/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The real token
 * comes from Google's servers, which this machine can't reach; this one hands over a token made
 * once per process, with only the member the app calls.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = "stand-in-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

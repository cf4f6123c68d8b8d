// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the real one needs
// Google Play services on the device and Google's server, and neither runs here. It issues a random
// registration token, fresh for each app process, through a real play-services-tasks Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val registrationToken: String = ByteArray(96).let {
            SecureRandom().nextBytes(it)
            Base64.getUrlEncoder().withoutPadding().encodeToString(it)
        }
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

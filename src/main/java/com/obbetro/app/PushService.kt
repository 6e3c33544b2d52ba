package com.obbetro.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Hands the push service's messages to [Push.show], and a new device token to [Push.register]. */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) { Push.show(this, message.data) }

    override fun onNewToken(token: String) { Push.register(this, token) }
}

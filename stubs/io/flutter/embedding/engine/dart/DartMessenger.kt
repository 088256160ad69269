// Stand-in for Flutter's engine, which no registry serves: one end of the link between the
// platform and the Dart code. What one end sends reaches the handler that its peer registered.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartMessenger : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    lateinit var peer: DartMessenger

    override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
        val handler = peer.handlers[channel] ?: return callback?.reply(null) ?: Unit
        handler.onMessage(message) { callback?.reply(it) }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}

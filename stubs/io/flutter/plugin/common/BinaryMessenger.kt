// Stand-in for Flutter's engine, which no registry serves: messages are passed as objects, with
// no codec, to the handler that the other side registered for the channel.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, message: Any?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        /** A null reply means that no handler took the message. */
        fun reply(reply: Any?)
    }
}

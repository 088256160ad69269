// Stand-in for Flutter's engine, which no registry serves. The Dart side starts and ends a stream
// with the method calls "listen" and "cancel"; events go back as MethodChannel's reply envelopes.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = message as MethodCall
                when (call.method) {
                    "listen" -> it.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, listOf(event), null)
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            messenger.send(name, listOf(errorCode, errorMessage, errorDetails), null)
                        override fun endOfStream() = messenger.send(name, null, null)
                    })
                    "cancel" -> it.onCancel(call.arguments)
                    else -> return@BinaryMessageHandler reply.reply(null)
                }
                reply.reply(listOf(null))
            }
        })
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }
}

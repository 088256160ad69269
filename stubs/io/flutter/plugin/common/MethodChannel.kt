// Stand-in for Flutter's engine, which no registry serves. A reply travels as a one-element list
// (success), a three-element list (error code, message, details) or null (not implemented).
package io.flutter.plugin.common

/**
 * Sends MethodCall objects through the messenger with no codec; unlike Flutter, an exception
 * thrown in onMethodCall is not caught and sent back as an error reply.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply.reply(listOf(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(listOf(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments), callback?.let {
            BinaryMessenger.BinaryReply { reply ->
                val envelope = reply as List<*>?
                when (envelope?.size) {
                    null -> it.notImplemented()
                    1 -> it.success(envelope[0])
                    else -> it.error(envelope[0] as String, envelope[1] as String?, envelope[2])
                }
            }
        })
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

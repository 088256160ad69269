package com.dorbetix.tablet

import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric and plays the Dart side with the calls in the given file. */
fun main(args: Array<String>) {
    // Robolectric loads the test class anew in its sandbox, so the file is handed on as a property.
    args.firstOrNull()?.let { System.setProperty("start.calls", it) }
    val result = JUnitCore.runClasses(StartExample::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** A Dart value from JSON: numbers that fit 32 bits are Int, larger ones Long. */
fun dartValue(json: JsonElement): Any? = when (json) {
    is JsonNull -> null
    is JsonObject -> json.mapValues { dartValue(it.value) }
    is JsonArray -> json.map { dartValue(it) }
    is JsonPrimitive -> if (json.isString) json.content else
        json.content.toBooleanStrictOrNull() ?: json.content.toIntOrNull() ?: json.content.toLongOrNull()
        ?: json.content.toDouble()
}

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = MethodChannel(activity.flutterEngine.dartSide, "defaultMethChannel")
        val lines = System.getProperty("start.calls")?.let { File(it).readLines() } ?: listOf("checkPermission", "serviceIsRunning")
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            val arguments = if (json.isEmpty()) null else dartValue(Json.parseToJsonElement(json))
            dart.invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
    }
}

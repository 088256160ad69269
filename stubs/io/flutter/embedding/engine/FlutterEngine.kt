// Stand-in for Flutter's engine, which no registry serves. No Dart VM runs: dartSide is the end
// that the Dart code would use, and the tests and the start example play that code on it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartMessenger()
    val dartSide = DartMessenger()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    init {
        dartExecutor.peer = dartSide
        dartSide.peer = dartExecutor
    }
}

// Stand-in for Flutter's engine, which no registry serves.
package io.flutter.embedding.engine.plugins

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    fun add(plugin: FlutterPlugin) = plugin.onAttachedToEngine(binding)
}

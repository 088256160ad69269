/*
 * Holds one app entry for switching: how to find and launch the app (path, type, script, iOS URL
 * scheme, Android launch id), the switch delay, icon data, selection and enable flags, sort order,
 * title and an optional script parameter. It can be built from the defaults, from kotlinx
 * serialization, or from a loosely typed map.
 */
package com.dorbetix.tablet.modle

import kotlinx.serialization.Serializable

/**
 * The map constructor starts from the defaults and overwrites a field only when its value has
 * exactly the expected type. Missing keys, nulls and wrong types are skipped silently. For
 * example, an id of Int 7 fails the Long cast and stays 0L, and a switchDelay of Long 3 stays 5.
 */
@Serializable
data class SwitchItem(
    var id: Long = 0L,
    /// 应用路径
    var appPath: String = "",
    /// 应用类型
    var appType: String = "",
    /// 脚本名称，脚本路径
    var scriptName: String = "",
    /// schemes（iOS url scheme）功能的启动url
    var iOSLaunchUrl: String = "",
    /// android功能的启动id
    var androidLaunchId: String = "",
    /// 应用切换间隔
    var switchDelay: Int = 5,
    /// 应用图标
    var appIconPath: String = "",
    /// 应用图标原始数据
    var appIconRawData: String = "",
    /// 是否被选中
    var selected: Boolean = false,
    /// 是否启用
    var enable: Boolean = true,
    var sort: Int = 0,
    var appTitle: String = "",
    /// 是否开启参数
    var enableParam: Boolean = false,
    /// 传给脚本的参数内容
    var param: String = ""
) {
    // Map 转换构造
    constructor(map: Map<String, Any?>) : this() {
        (map["id"] as? Long)?.let { id = it }
        (map["appPath"] as? String)?.let { appPath = it }
        (map["appType"] as? String)?.let { appType = it }
        (map["scriptName"] as? String)?.let { scriptName = it }
        (map["iOSLaunchUrl"] as? String)?.let { iOSLaunchUrl = it }
        (map["androidLaunchId"] as? String)?.let { androidLaunchId = it }
        (map["switchDelay"] as? Int)?.let { switchDelay = it }
        (map["appIconPath"] as? String)?.let { appIconPath = it }
        (map["appIconRawData"] as? String)?.let { appIconRawData = it }
        (map["selected"] as? Boolean)?.let { selected = it }
        (map["enable"] as? Boolean)?.let { enable = it }
        (map["sort"] as? Int)?.let { sort = it }
        (map["appTitle"] as? String)?.let { appTitle = it }
        (map["enableParam"] as? Boolean)?.let { enableParam = it }
        (map["param"] as? String)?.let { param = it }
    }
}

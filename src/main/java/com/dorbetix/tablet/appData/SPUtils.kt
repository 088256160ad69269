/*
 * Stores and reads typed key-value settings in one private SharedPreferences file named by
 * FILE_NAME, which every method opens afresh from the passed Context. put and get choose the typed
 * putter or getter by the runtime type of the value or of the default. A key must therefore be
 * read back with a default of the same type it was written with. Writes go through apply. Beside
 * the class sits defaultSettingStr, a JSON text listing default button entries.
 */
package com.dorbetix.tablet.appData

import android.content.Context

class SPUtils {
    /**
     * 配置文件名称
     */
    private val FILE_NAME = "neatHubMobileFloatButtonConfig"

    /**
     * 保存数据的方法，我们需要拿到保存数据的具体类型，然后根据类型调用不同的保存方法
     *
     * @param context 上下文
     * @param key     键
     * @param obj     值
     */
    fun put(context: Context, key: String?, obj: Any?) {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()

        // Boolean, Float, Int and Long get their own putters and anything else falls to putString.
        // A null value removes the key, as SharedPreferences does. Any other type, such as Double,
        // fails the String? cast with ClassCastException.
        when (obj) {
            is Boolean -> editor.putBoolean(key, obj)
            is Float -> editor.putFloat(key, obj)
            is Int -> editor.putInt(key, obj)
            is Long -> editor.putLong(key, obj)
            else -> editor.putString(key, obj as String?)
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a get
        // right after put already sees the value.
        editor.apply()
    }

    /**
     * 获取保存的数据的方法，我们根据默认值的类型判断要获取的类型，然后调用相对于的方法获取值
     *
     * @param context    上下文
     * @param key        键
     * @param defaultObj 默认值
     * @return 返回结果
     */
    fun get(context: Context, key: String?, defaultObj: Any?): Any? {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        // The default's type picks the getter. After put(ctx, "k", 5), get(ctx, "k", 5L) throws
        // ClassCastException because the stored value is an Int. A null or Double default returns
        // null without reading.
        return when (defaultObj) {
            is Boolean -> sp.getBoolean(key, defaultObj)
            is Float -> sp.getFloat(key, defaultObj)
            is Int -> sp.getInt(key, defaultObj)
            is Long -> sp.getLong(key, defaultObj)
            is String -> sp.getString(key, defaultObj)
            else -> null
        }
    }

    /**
     * 移除某个key值已经对应的值
     *
     * @param context 上下文
     * @param key     键
     */
    fun remove(context: Context, key: String?) {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.remove(key)
        editor.apply()
    }

    /**
     * 获取所有的键值对
     *
     * @param context 上下文
     * @return 返回结果
     */
    fun getAll(context: Context): Map<String, *> {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        // Returns every key with its stored type; SharedPreferences requires callers not to modify
        // this map.
        return sp.all
    }

    /**
     * 清除所有数据
     *
     * @param context 上下文
     */
    fun clear(context: Context) {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * 查询某个key是否已经存在
     *
     * @param context 上下文
     * @param key     键
     * @return 返回是否存在的结果
     */
    fun contains(context: Context, key: String?): Boolean {
        val sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        // True whatever type is stored, even one a later get with a differently typed default
        // would reject.
        return sharedPreferences.contains(key)
    }
}

/**
 * A configList of six entries, each with name, type, icon, content, position and enable. Four have
 * type switcher at position 0, and one system and one configDelete entry sit at position 1. The
 * top-level enable is null and settingList is empty.
 */
private const val defaultSettingStr = "{\n" +
        "  \"configList\": [\n" +
        "    {\n" +
        "      \"name\": \"腾讯会议\",\n" +
        "      \"type\": \"switcher\",\n" +
        "      \"icon\": \"https://assets.example/switcher/floatButtonIcons/tencent.png\",\n" +
        "      \"content\": \"roomswitcher://switcher.example/switcher?sh:tencent\",\n" +
        "      \"position\": 0,\n" +
        "      \"enable\": true\n" +
        "    },\n" +
        "    {\n" +
        "      \"name\": \"飞书会议\",\n" +
        "      \"type\": \"switcher\",\n" +
        "      \"icon\": \"https://assets.example/switcher/floatButtonIcons/feishu.png\",\n" +
        "      \"content\": \"roomswitcher://switcher.example/switcher?sh:feishu\",\n" +
        "      \"position\": 0,\n" +
        "      \"enable\": true\n" +
        "    },\n" +
        "    {\n" +
        "      \"name\": \"Zoom\",\n" +
        "      \"type\": \"switcher\",\n" +
        "      \"icon\": \"https://assets.example/switcher/floatButtonIcons/zoom.png\",\n" +
        "      \"content\": \"roomswitcher://switcher.example/switcher?sh:zoom\",\n" +
        "      \"position\": 0,\n" +
        "      \"enable\": true\n" +
        "    },\n" +
        "    {\n" +
        "      \"name\": \"Umeet\",\n" +
        "      \"type\": \"switcher\",\n" +
        "      \"icon\": \"https://assets.example/switcher/floatButtonIcons/umeet.png\",\n" +
        "      \"content\": \"roomswitcher://switcher.example/switcher?sh:umeet\",\n" +
        "      \"position\": 0,\n" +
        "      \"enable\": true\n" +
        "    },\n" +
        "    {\n" +
        "      \"name\": \"Home\",\n" +
        "      \"type\": \"system\",\n" +
        "      \"icon\": \"https://assets.example/switcher/floatButtonIcons/home.png\",\n" +
        "      \"content\": \"home\",\n" +
        "      \"position\": 1,\n" +
        "      \"enable\": true\n" +
        "    },\n" +
        "    {\n" +
        "      \"name\": \"删除\",\n" +
        "      \"type\": \"configDelete\",\n" +
        "      \"icon\": \"https://assets.example/switcher/floatButtonIcons/delete.png\",\n" +
        "      \"content\": \"delete\",\n" +
        "      \"position\": 1,\n" +
        "      \"enable\": true\n" +
        "    }\n" +
        "  ],\n" +
        "  \"enable\": null,\n" +
        "  \"settingList\": []\n" +
        "}"

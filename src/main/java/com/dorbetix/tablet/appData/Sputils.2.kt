package com.dorbetix.tablet.appData

/**
 * This is a JSON string with six configList entries. The four "switcher" entries have position 0.
 * "system" (content "home") and "configDelete" (content "delete") have position 1. Every entry is
 * enabled. The top-level enable is null and settingList is empty. The embedded newlines and
 * two-space indents only format the JSON. Being private, it is visible only inside this file.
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

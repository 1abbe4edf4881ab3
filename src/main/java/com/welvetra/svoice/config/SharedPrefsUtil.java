package com.welvetra.svoice.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences数据操作工具类
 * 封装配置存储的读写操作，简化数据持久化调用
 * 支持布尔类型配置值的快速存取
 * 核心功能：基础键值对存储的读、写、默认值获取
 */
public class SharedPrefsUtil {
    /**
     * 读取布尔型配置值
     *
     * @param context      上下文
     * @param storeName    配置文件名称
     * @param key          配置键名
     * @param defaultValue 未找到键时的默认值
     * @return 保存的配置值或默认值
     */
    public static boolean getBoolean(Context context, String storeName, String key, boolean defaultValue) {
        // Each storeName is a separate private preferences file. A missing file or key returns
        // defaultValue.
        SharedPreferences prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * 写入布尔型配置值
     *
     * @param context   上下文
     * @param storeName 配置文件名称
     * @param key       配置键名
     * @param value     待保存的布尔值
     */
    public static void putBoolean(Context context, String storeName, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        // apply() updates memory at once and writes to disk in the background, so a following
        // getBoolean in this process already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }
}

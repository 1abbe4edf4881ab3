package com.welvetra.svoice.storage;

import android.content.Context;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.welvetra.svoice.model.VoiceRecord;
import com.welvetra.svoice.util.DiskCache;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音数据存储管理核心
 * 实现内存LRU缓存+本地文件持久化双存储机制
 * 封装DiskCache实现Serializable对象的磁盘存储与读取
 * 核心功能：保存/获取语音数据、文件缓存管理
 */
public class VoiceStorage {
    // LRU内存缓存LruCache：基于最近最少使用原则，近期访问过的淘汰最晚，最近未访问的优先淘汰，
    // 进行数据自动淘汰，兼顾读取效率与内存控制，
    private LruCache<String, Object> memoryCache;
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a half-built instance.
     */
    private static volatile VoiceStorage instance;


    // 内存缓存容量基数
    private static int maxCacheSize = 1024 * 1024;
    // 磁盘缓存工具类实例
    private DiskCache diskCache;

    /**
     * 构造函数：初始化存储体系
     * 初始化磁盘缓存目录、LRU内存缓存
     *
     * @param context 应用上下文，用于获取磁盘存储路径
     */
    public VoiceStorage(Context context) {
        // 构建数据存储目录

        File dataPath = new File(context.getFilesDir().getAbsolutePath(), "data");
        // Files live under filesDir/data with the default DiskCache limits. The LruCache below
        // does not override sizeOf, so its limit counts entries, not bytes: 1024*1024*2 =
        // 2,097,152 entries.
        diskCache = DiskCache.open(dataPath);
        // 空间限制：容量基数的两倍
        memoryCache = new LruCache<>(maxCacheSize * 2);
    }

    /**
     * 单例获取：双重校验锁实现线程安全单例
     * 保证应用内VoiceStorage唯一实例
     *
     * @param context 应用上下文
     * @return VoiceStorage唯一实例
     */
    public static VoiceStorage getInstance(Context context) {

        if (instance == null) {
            synchronized (VoiceStorage.class) {
                if (instance == null) {
                    // The context is used only on the first call; later calls ignore their
                    // argument.
                    instance = new VoiceStorage(context);
                }
            }
        }

        return instance;
    }

    /**
     * 安全获取实例：返回实例可能为 null
     *
     * @return VoiceStorage 实例（未初始化时返回 null）
     */
    public static VoiceStorage peekInstance() {
        // This never creates the instance, so it returns null until getInstance has run.
        return instance;
    }

    /**
     * 泛型列表数据持久化存储（支持所有Serializable子类）
     * 先存入内存缓存，再写入磁盘
     *
     * @param key  存储键名
     * @param list 待存储列表数据，必须是ArrayList
     * @param <T>  必须实现Serializable接口
     */
    public <T extends Serializable> void saveList(String key, List<T> list) {
        // Any List that is not an ArrayList, such as one from Arrays.asList, throws
        // ClassCastException here.
        ArrayList<T> arrayList = (ArrayList<T>) list;
        // The memory cache keeps this same list object. Later changes to it show up in memory
        // reads, but reach disk only when the list is saved again.
        memoryCache.put(key, arrayList);
        // 同步写入磁盘
        diskCache.putObject(key, arrayList);
    }

    /**
     * 泛型数据读取：优先从内存缓存获取，未命中则从磁盘读取并回填缓存
     *
     * @param key 存储键名
     * @param <T> 必须实现Serializable接口
     * @return 存储的泛型数据
     */
    public <T extends Serializable> T getObject(@NonNull String key) {
        // The cast is unchecked, so a wrong T fails where the caller uses the result. The result
        // is null if the key is in neither cache.
        T obj = (T) memoryCache.get(key);
        if (obj == null) {
            obj = (T) diskCache.getObject(key);
            if (obj != null) {
                memoryCache.put(key, obj);
            }
        }
        return obj;
    }

    /**
     * 语音数据持久化存储（结合泛型列表存储方法）
     * 将语音列表保存至内存和磁盘
     *
     * @param list 待存储的语音数据列表
     */
    public void saveVoiceList(List<VoiceRecord> list) {
        // This key string is shared with getVoiceList and must match exactly, including case.
        saveList("voice_List", list);
    }

    /**
     * 语音数据获取（结合泛型数据读取方法）
     * 从内存/磁盘获取语音列表数据
     *
     * @return 存储的语音数据列表
     */
    public List<VoiceRecord> getVoiceList() {
        return getObject("voice_List");
    }

}

package com.welvetra.svoice.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 项目缓存目录工具类
 * 提供统一的缓存目录获取方案，兼容不同存储状态
 * 核心功能：各类缓存目录路径获取及目录创建
 * 非核心功能：不处理目录内文件操作
 * 存储策略：优先外部存储，不可用时使用内部存储
 */
public class CacheDirUtil {
    /**
     * 获取指定名称的子目录（不存在则创建）
     *
     * @param context Android上下文
     * @param name    子目录名称
     * @return 子目录完整路径
     */
    public static String subDir(Context context, String name) {

        // 生成子目录路径
        String dir = baseDir(context) + File.separator + name;
        // mkdir creates only the last level. It relies on baseDir, which either exists already or
        // was created by internalDir. The path is returned even if creation fails.
        File file = new File(dir);
        // 如果子目录不存在，则创建该目录
        if (!file.exists()) {
            file.mkdir();
        }
        return dir;
    }

    /**
     * 获取标准缓存目录（适配不同存储状态）
     * 外部存储优先，失败时降级为内部存储缓存文件夹路径
     *
     * @param context Android上下文
     * @return 缓存目录路径
     */
    public static String cacheDir(Context context) {

        // 缓存目录路径
        String cachePath;
        // 外部存储已挂载或不可移除时，优先使用外部缓存
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            // If the external cache dir is null, getPath throws, and the catch falls back to the
            // internal cache dir.
            try {
                // 获取外部缓存目录
                cachePath = context.getExternalCacheDir().getPath();
            } catch (Exception e) {
                // 异常处理：外部存储异常，使用内部缓存
                cachePath = context.getCacheDir().getPath();
            }
        } else {
            // 其他情况直接使用内部缓存（由于外部存储不可用）
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    /**
     * 获取外部文件目录
     *
     * @param context Android上下文
     * @return 外部文件目录路径（不可用返回null）
     */
    private static String externalFilesDir(Context context) {
        File file = context.getExternalFilesDir(null);
        // The directory must already exist; otherwise this returns null and baseDir uses the
        // internal directory.
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * 获取内部数据目录（无外部存储时兜底）
     *
     * @param context Android上下文
     * @return 内部数据目录路径
     */
    private static String internalDir(Context context) {
        // 通过Context.getDir(dirName, mode)获取私有目录
        File file = context.getDir("yybsq-data", Context.MODE_PRIVATE);
        // 目录不存在则递归创建
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    /**
     * 获取基础目录，子目录方法依赖该基础方法
     * 优先使用外部文件目录
     *
     * @param context Android上下文
     * @return 基础目录路径
     */
    public static String baseDir(Context context) {
        // 优先使用外部文件目录
        String dir = externalFilesDir(context);
        // The base can switch between external and internal directories between calls if storage
        // availability changes, so stored paths may point to either.
        if (dir != null) {
            return dir;
        }
        // 外部目录不可用时，使用内部数据目录兜底
        dir = internalDir(context);
        return dir;
    }


}

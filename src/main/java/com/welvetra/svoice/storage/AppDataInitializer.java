/*
 * Creates the VoiceStorage singleton, which opens the disk cache. It then checks the stored
 * agreement flag again and calls onInitialized, whose body is empty.
 */
package com.welvetra.svoice.storage;

import android.content.Context;

import com.welvetra.svoice.config.AgreementStore;

/**
 * 应用级数据初始化管理类
 * 统一触发核心数据存储的初始化流程
 * 核心功能：全局数据初始化流程统一管控
 */
public class AppDataInitializer {

    /**
     * 数据初始化入口
     * 初始化语音数据存储核心
     * 协议已同意时继续后续初始化
     */
    public static void initialize(Context context) {
        // 初始化语音数据存储核心
        VoiceStorage.getInstance(context);
        if (AgreementStore.isProtocolAgreed(context)) {
            onInitialized(context);
        }
    }

    public static void onInitialized(Context context) {
    }
}

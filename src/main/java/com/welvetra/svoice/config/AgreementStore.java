package com.welvetra.svoice.config;

import android.content.Context;

/**
 * 协议状态持久化配置管理类
 * 提供语义化的接口，隐藏底层SharedPreferences实现细节
 * 核心功能：协议确认状态的读写
 */
public class AgreementStore {

    /**
     * 协议状态保存键
     */
    private static final String PROTOCOL_AGREED_KEY = "protocolArgumented";
    /**
     * 配置文件名称
     */
    private static final String STORE_NAME = "core.config";

    /**
     * 判断协议是否已确认
     *
     * @param context 上下文（用于获取SharedPreferences）
     * @return true：已确认协议；false：未确认协议
     */
    public static boolean isProtocolAgreed(Context context) {
        // Defaults to false, so a fresh install or cleared app data counts as not agreed.
        return SharedPrefsUtil.getBoolean(context, STORE_NAME, PROTOCOL_AGREED_KEY, false);
    }

    /**
     * 保存协议确认状态
     *
     * @param context      上下文（用于获取SharedPreferences）
     * @param agreed       协议确认状态（true/false）
     */
    public static void setProtocolAgreed(Context context, boolean agreed) {
        // VoiceApplication.onCreate reads this once at startup, so a change affects callback
        // registration from the next process start on.
        SharedPrefsUtil.putBoolean(context, STORE_NAME, PROTOCOL_AGREED_KEY, agreed);
    }
}

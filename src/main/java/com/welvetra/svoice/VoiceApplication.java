/*
 * In the main process only, this installs MultiDex while the base context is attached and stores
 * the application context. It also reads the stored agreement flag and, once that flag is true,
 * registers itself for activity lifecycle callbacks and starts data initialization. The callbacks
 * add and remove activities in ActivityTracker and keep a started-activity count. From that count
 * it records when the first activity starts and when the last one stops. isMainProcess runs in
 * both attachBaseContext and onCreate.
 */
package com.welvetra.svoice;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.welvetra.svoice.config.AgreementStore;
import com.welvetra.svoice.storage.AppDataInitializer;
import com.welvetra.svoice.util.ActivityTracker;

import java.util.List;

/**
 * 语音应用入口，负责全局上下文保存与Activity生命周期统计。
 * 仅在主进程中加载MultiDex并执行初始化。
 */
public class VoiceApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until onCreate runs in the main process; other processes never set it.
     */
    private static Context appContext;

    /**
     * 应用全局Context获取
     *
     * @return 应用级Context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 判断当前进程是否为应用主进程，避免子进程重复初始化。
     * 通过进程ID和运行中的进程列表进行比较
     *
     * @return true: 主进程；false: 子进程
     */
    private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        String mainProcessName = getPackageName();
        // 获取当前运行的进程信息
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        // 遍历查找当前进程
        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.pid == pid) {
                // The process name must equal the package name exactly, so a process whose name
                // adds a suffix to the package name yields false.
                if (info.processName.equals(mainProcessName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 多Dex加载初始化。
     * 在super.attachBaseContext(base)调用之后，主进程中调用 MultiDex.install(this) 完成分包DEX的加载
     *
     * @param base 基础Context
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed only in the main process.
        if (isMainProcess()) {
            MultiDex.install(this);
        }
    }

    /**
     * Activity生命周期回调：创建时记录Activity。
     *
     * @param activity 创建的Activity
     * @param savedInstanceState 实例状态
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        ActivityTracker.getInstance().addActivity(activity);
    }

    /**
     * Activity生命周期回调：销毁时移除Activity记录。
     *
     * @param activity 销毁的Activity
     */
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        ActivityTracker.getInstance().removeActivity(activity);
    }


    /**
     * Activity生命周期回调：实例状态保存，当前无业务逻辑。
     *
     * @param activity 当前Activity
     * @param outState 状态保存Bundle
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    /**
     * Activity生命周期回调：暂停，当前无业务逻辑。
     *
     * @param activity 暂停的Activity
     */
    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    /**
     * 当前已启动的Activity数量
     */
    public static int activeActivityCount = 0;

    private long startTime;
    private long stopTime;

    /**
     * 应用活跃状态监听：活跃计数累加，首个Activity启动时记录时间
     * @param activity 启动的Activity
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {

        // The time is recorded only on the 0 to 1 step: starting A gives 0 to 1 and records it,
        // then starting B gives 1 to 2 and keeps it.
        if (activeActivityCount == 0) {
            this.startTime = System.currentTimeMillis();
        }
        activeActivityCount++;
    }

    /**
     * 活跃计数递减，全部Activity停止时记录时间并重置启动时间
     * @param activity 停止的Activity
     * */
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        activeActivityCount--;
        // With A and B started, stopping B gives 2 to 1 and does nothing, then stopping A gives 1
        // to 0, which records stopTime and clears startTime.
        if (activeActivityCount <= 0) {
            this.stopTime = System.currentTimeMillis();
            if (startTime > 0) {
                startTime = 0;
            }
        }
    }

    /**
     * Activity生命周期回调：恢复，当前无业务逻辑。
     *
     * @param activity 恢复的Activity
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    /**
     * 语音应用初始化：
     * 主进程中保存应用级Context；
     * 协议已确认时注册Activity生命周期回调并初始化数据管理。
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The flag is read once here, so this method registers callbacks only when agreement was
        // already stored at launch.
        boolean agreed = AgreementStore.isProtocolAgreed(this);
        if (isMainProcess()) {
            appContext = getApplicationContext();
            if (agreed) {
                // Activities created before this registration are not added to ActivityTracker.
                registerActivityLifecycleCallbacks(this);
                AppDataInitializer.initialize(this);
            }
        }
    }
}

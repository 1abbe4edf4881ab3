/*
 * Colors the status bar and picks light or dark status bar icons for an activity or dialog window.
 * Both public setStatusBarStyle overloads do nothing and return false below Lollipop. Otherwise
 * applyStatusBarStyle sets the color and, from Marshmallow, uses the standard light-status-bar
 * flag. On older releases it reads system properties through a reflective SystemProperties call to
 * choose setMiuiDarkIcon, setFlymeDarkIcon, or a tint of its own. Reflection failures are caught
 * and printed, and no state is kept between calls.
 */
package com.welvetra.svoice.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.RequiresApi;
import androidx.core.graphics.ColorUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏帮助类
 */
@SuppressWarnings("unused")
public class StatusBarUtil {

    /**
     * Activity-only form: the dialog is null, so the activity's window is styled.
     */
    public static boolean setStatusBarStyle(Activity activity, boolean dark, @ColorInt int bgColor) {
        return setStatusBarStyle(activity, null, dark, bgColor);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void applyStatusBarStyle(Activity activity, Dialog dialog,
                                            boolean dark, @ColorInt int bgColor) {
        Window window;
        int visibility;
        // A dialog wins when both are given and keeps only LAYOUT_STABLE; an activity also gets
        // LAYOUT_FULLSCREEN so its content is laid out under the status bar; with neither, nothing
        // changes.
        if (dialog != null) {//是对话框时利用对话框的Window
            window = dialog.getWindow();
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else if (activity != null) {
            window = activity.getWindow();
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            return;
        }

        //设置状态栏背景色为0时透明显示底色
        window.setStatusBarColor(bgColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // dark means a dark background: the light-status-bar flag is cleared so icons stay
            // light, and set otherwise to draw dark icons on a light bar.
            if (dark) {
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        } else {
            //MIUI6及以上版本
            if (isMiuiV6OrAbove()) {
                setMiuiDarkIcon(window, !dark);
            } else if (isFlymeV4OrAbove()) {
                setFlymeDarkIcon(window, !dark);
            } else {
                // With no icon control, the bgColor set above is replaced by a fixed tone blended
                // 20% toward transparent black; white becomes 0xCCCCCCCC, 204 in every channel
                // including alpha.
                window.setStatusBarColor(ColorUtils.blendARGB(
                        dark ? 0xFF252428 : 0xFFFFFFFF, 0, 0.2f));
            }
        }

        // The flags are built fresh on every path, so applying them replaces whatever system UI
        // flags the decor view had before.
        window.getDecorView().setSystemUiVisibility(visibility);
    }

    private static String getMiuiVersionName() {
        return isMiui() ? getSystemProperty("ro.miui.ui.version.name", "") : "";
    }

    private static boolean isFlyme() {
        return getBuildDisplayId().toLowerCase().contains("flyme");
    }

    /**
     * Reads a single digit of the display id: index 9 when the lowercased id contains "os", else
     * index 6; for "Flyme OS 5.1" index 9 is '5', giving true, while a non-digit there gives
     * false.
     */
    private static boolean isFlymeV4OrAbove() {
        String displayId = getFlymeDisplayId();
        if (!displayId.isEmpty()) {
            try {
                return Integer.valueOf(displayId.toLowerCase().contains("os") ?
                        displayId.substring(9, 10) : displayId.substring(6, 7)) >= 4;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The property's presence is the only test; getSystemProperty returns the given default when
     * the property is absent or the reflective call fails.
     */
    private static boolean isMiui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name", ""));
    }

    private static boolean isMiuiV6OrAbove() {
        String versionName = getMiuiVersionName();
        if (!versionName.isEmpty()) {
            try {
                // Drops the first character and parses the rest, so "V6" gives 6 and "V12" gives
                // 12; anything unparsable gives false.
                return Integer.valueOf(versionName.substring(1)) >= 6;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 设置状态栏
     *
     * @param activity      活动
     * @param dialog        对话框
     * @param dark          背景深色
     * @param bgColor       状态栏颜色
     * @return true 表示支持修改状态栏
     */
    public static boolean setStatusBarStyle(Activity activity, Dialog dialog,
                                            boolean dark, @ColorInt int bgColor) {
        // setStatusBarColor does not exist below Lollipop, so false tells the caller the style was
        // not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyStatusBarStyle(activity, dialog, dark, bgColor);
            return true;
        }
        return false;
    }

    /**
     * 设置魅族状态栏字体图标颜色
     *
     * @param window        window
     * @param dark          背景深色/非深色
     */
    private static void setFlymeDarkIcon(Window window, boolean dark) {
        if (window == null) {
            return;
        }
        try {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Looks up a static bit and a per-window int field on the platform LayoutParams class;
            // where either is absent, NoSuchFieldException is caught and the window is left
            // unchanged.
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(layoutParams);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(layoutParams, value);
            // The edited params only take effect once handed back through setAttributes.
            window.setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置MIUI状态栏字体图标颜色
     *
     * @param window        window
     * @param dark          背景深色/非深色
     */
    private static void setMiuiDarkIcon(Window window, boolean dark) {
        if (window == null) {
            return;
        }
        Class<? extends Window> clazz = window.getClass();
        try {
            @SuppressLint("PrivateApi")
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            // setExtraFlags takes a value and a mask: passing the flag as both sets it, and
            // passing 0 with the flag as mask clears only that bit.
            Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            if (dark) {
                //状态栏亮色且黑色字体
                setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
            } else {
                //清除黑色字体
                setExtraFlags.invoke(window, 0, darkModeFlag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getBuildDisplayId() {
        return getSystemProperty("ro.build.display.id", "");
    }

    private static String getFlymeDisplayId() {
        // Returns "" unless isFlyme matched, which isFlymeV4OrAbove treats as no match.
        return isFlyme() ? getSystemProperty("ro.build.display.id", "") : "";
    }

    /**
     * 获取系统属性
     *
     * @param key          字段
     * @param defaultValue 默认值
     * @return 结果
     */
    private static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            // get is static, so the class object passed as receiver is ignored; on any failure the
            // stack trace is printed and defaultValue is returned.
            value = (String) get.invoke(clz, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}

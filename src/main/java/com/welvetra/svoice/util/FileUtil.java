/*
 * Holds three static helpers that share no state and can be called in any order. formatFileSize
 * turns a byte count into a short string with a unit from B to TB. shareFile offers an existing
 * file to other apps through the system chooser as WAV audio. canDrawOverlays reports the overlay
 * permission using a different check for each range of Android releases.
 */
package com.welvetra.svoice.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

/**
 * 文件帮助类
 */
public class FileUtil {
    /**
     * 以合适的单位格式化文件大小绝对值
     *
     * @param bytes 字节数
     * @return 合适的识别化描述
     */
    public static String formatFileSize(long bytes) {
        // Each pattern pairs with one division by 1024: index j means the value was divided j
        // times, and plain bytes get no decimals.
        String[] units = {"# B", "#.## KB", "#.## MB", "#.## GB", "#.## TB"};
        double value = bytes;
        int i = units.length - 1;
        int j;
        // Stops at the first unit where the value drops under 1024; if it never does, i stays at
        // the last index, so anything from 1024 TB up is still shown in TB. Example: 1536 is
        // divided once to 1.5, breaks at j = 1 and prints "1.5 KB"; a negative count is under 1024
        // at once and stays in bytes.
        for (j = 0; j < units.length - 1; j++) {
            if (value < 1024) {
                i = j;
                break;
            }
            value /= 1024;
        }
        // DecimalFormat uses the default locale's separators, and "#.##" drops trailing zeros, so
        // 2048 prints as "2 KB".
        return new DecimalFormat(units[i]).format(value);
    }

    public static void shareFile(Context context, String filePath) {
        File file = new File(filePath);
        // A missing file only shows a toast; no intent is built or sent.
        if (!file.exists()) {
            Toast.makeText(context, "分享文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(
                    context, "com.welvetra.svoice.fileprovider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        shareIntent.setType("audio/x-wav");
        // NEW_TASK, here and on the chooser below (createChooser does not copy it), lets a
        // non-Activity context start the chooser.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Must follow setFlags, which replaces all flags; the read grant lets the receiving app
        // open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "分享文件").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * 判断当前应用是否具有悬浮窗权限
     *
     * @param context 上下文
     * @return 是否由悬浮窗权限
     */
    public static boolean canDrawOverlays(Context context) {
        // Below KitKat no check is made and the permission is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            //4.4至6.0之间的版本，通过反射调用AppOpsManager.checkOp判断
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Reflection reads Context.APP_OPS_SERVICE, fetches that service and calls
                // AppOpsManager.checkOp with op code 24 for the calling UID and this package; only
                // a result equal to MODE_ALLOWED counts, and any exception on the way, including a
                // SecurityException from checkOp, yields false.
                try {
                    Class<?> cls = Class.forName("android.content.Context");
                    Field appOpsServiceField = cls.getDeclaredField("APP_OPS_SERVICE");
                    appOpsServiceField.setAccessible(true);
                    Object obj = appOpsServiceField.get(cls);
                    // If the constant is not a String, the service name cannot be used, so the
                    // result is false.
                    if (!(obj instanceof String)) {
                        return false;
                    }
                    String appOpsService = (String) obj;
                    obj = cls.getMethod("getSystemService", String.class).invoke(context, appOpsService);
                    cls = Class.forName("android.app.AppOpsManager");
                    Field modeAllowedField = cls.getDeclaredField("MODE_ALLOWED");
                    modeAllowedField.setAccessible(true);
                    Method checkOp = cls.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                    int result = (Integer) checkOp.invoke(obj, 24, Binder.getCallingUid(), context.getPackageName());
                    return result == modeAllowedField.getInt(cls);
                } catch (Exception e) {
                    return false;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later the op is queried by its string name with checkOpNoThrow,
                    // which returns a mode instead of throwing; a missing service gives false, and
                    // both MODE_ALLOWED and MODE_IGNORED count as granted.
                    AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    if (manager == null) {
                        return false;
                    }
                    int result = manager.checkOpNoThrow("android:system_alert_window",
                            Process.myUid(), context.getPackageName());
                    return result == AppOpsManager.MODE_ALLOWED || result == AppOpsManager.MODE_IGNORED;
                } else {
                    // From M up to just below O the platform call answers directly.
                    return Settings.canDrawOverlays(context);
                }
            }
        }
    }
}

/*
 * Settings tab that shows the size of the app's cache folders, clears them on request and mirrors
 * the overlay permission in a switch. It also opens the feedback and about screens. Sizing and
 * clearing each run in an AsyncTask kept in a field, so a new run cancels the old one and
 * onDestroy cancels both. Sizing walks the webview directory and the image_cache folder; clearing
 * also deletes the folder that CacheDirUtil returns.
 */
package com.welvetra.svoice.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welvetra.svoice.R;
import com.welvetra.svoice.ui.base.BaseFragment;
import com.welvetra.svoice.util.CacheDirUtil;
import com.welvetra.svoice.util.FileUtil;
import com.welvetra.svoice.util.ToastUtil;
import com.welvetra.svoice.widgets.LoadingDialog;

import java.io.File;

public class MineFragment extends BaseFragment implements View.OnClickListener{
    private TextView cacheSizeText;
    private Switch overlaySwitch;
    private ClearCacheTask clearCacheTask;
    private CacheSizeTask cacheSizeTask;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible){
            overlaySwitch.setChecked(FileUtil.canDrawOverlays(getContext()));
        }
    }

    @Override
    protected void initViews(View rootView) {
        rootView.findViewById(R.id.rlClearCache).setOnClickListener(this);
        rootView.findViewById(R.id.rlFeedback).setOnClickListener(this);
        rootView.findViewById(R.id.rlAbout).setOnClickListener(this);
        rootView.findViewById(R.id.tvUpgrade).setOnClickListener(this);
        cacheSizeText=rootView.findViewById(R.id.tvCacheSize);
        overlaySwitch=rootView.findViewById(R.id.swOverlay);
        overlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // setChecked from onVisibilityChanged also fires this listener, so only a pressed
                // switch counts as a user tap. Turning the switch off does nothing here, and the
                // next visibility refresh sets it back to the real permission state.
                if (!compoundButton.isPressed()){
                    return;
                }
                if (isChecked){
                    openOverlaySettings();
                }
            }
        });
    }

    @Override
    protected void loadData() {

        // Cancels a running size task so only the newest one updates the label.
        if (cacheSizeTask != null) {
            cacheSizeTask.cancel(true);
            cacheSizeTask = null;
        }
        cacheSizeTask = new CacheSizeTask();
        cacheSizeTask.execute(getContext().getDir("webview", Context.MODE_PRIVATE).getPath(), getContext().getCacheDir().getPath() + "/image_cache");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so neither task
        // touches the views after this; passing true also interrupts its worker thread.
        if (cacheSizeTask != null) {
            cacheSizeTask.cancel(true);
            cacheSizeTask = null;
        }
        if (clearCacheTask != null) {
            clearCacheTask.cancel(true);
            clearCacheTask = null;
        }
    }

    // 打开悬浮窗权限设置页
    private void openOverlaySettings() {
        // From O the settings page opens without a package URI; from M up to O a package URI aims
        // it at this app; below M nothing opens.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 1000);
        }else if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            startActivityForResult(intent, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rlClearCache:
                if (clearCacheTask != null) {
                    clearCacheTask.cancel(true);
                    clearCacheTask = null;
                }
                clearCacheTask = new ClearCacheTask();
                // Three paths are cleared, one more than loadData measures.
                clearCacheTask.execute(getContext().getDir("webview", Context.MODE_PRIVATE).getPath(), getContext().getCacheDir().getPath() + "/image_cache", CacheDirUtil.cacheDir(getContext()));
                break;
            case R.id.rlFeedback:
                startActivity(new Intent(getContext(),FeedbackActivity.class));
                break;
            case R.id.rlAbout:
                startActivity(new Intent(getContext(),AboutUsActivity.class));
                break;
            case R.id.tvUpgrade:
                ToastUtil.showToast(getContext(),"当前已是最新版本哦~",Toast.LENGTH_SHORT);
                break;
        }
    }

    private class ClearCacheTask extends AsyncTask<String, Void, Void> {
        LoadingDialog progressDialog = null;

        /**
         * Deletes children before their directory, since File.delete fails on a non-empty one, and
         * ignores failed deletes. listFiles returns null for a plain file or an unreadable
         * directory, so then only the path itself is tried. The root path is deleted too.
         */
        public void deleteRecursive(File fileOrDirectory) {
            File[] childs = fileOrDirectory.listFiles();
            if (childs != null) {
                for (int idx = 0; idx < childs.length; ++idx) {
                    if (childs[idx].isDirectory()) {
                        deleteRecursive(childs[idx]);
                    }
                    childs[idx].delete();
                }
            }

            fileOrDirectory.delete();
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown only while the activity is alive. Otherwise it stays null and
            // the later hide calls are skipped.
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog = new LoadingDialog(getActivity(), "正在清理缓存，请稍候...", false, null);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... args) {
            for (int idx = 0; idx < args.length; ++idx) {
                // An exception on one path is caught so the remaining paths are still cleared.
                try {
                    deleteRecursive(new File(args[idx]));
                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
            }
            // Sets the label to 0 B without measuring again.
            if (getActivity() != null && !getActivity().isFinishing()) {
                ToastUtil.showToast(getContext(), "缓存清理成功", Toast.LENGTH_SHORT);
                cacheSizeText.setText("0 B");
            }
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
            }
        }
    }

    private class CacheSizeTask extends AsyncTask<String, Void, Long> {
        /**
         * Adds up the lengths of all files below the path, including those in subdirectories.
         * Directories add nothing themselves, and a plain file or unreadable path gives 0.
         * Example: a folder holding a 100-byte file and a subfolder with a 50-byte file gives 150.
         */
        public long calculateSize(File fileOrDirectory) {
            long size = 0;
            File[] childs = fileOrDirectory.listFiles();
            if (childs != null) {
                for (int idx = 0; idx < childs.length; ++idx) {
                    if (childs[idx].isDirectory()) {
                        size += calculateSize(childs[idx]);
                    } else {
                        size += childs[idx].length();
                    }
                }
            }

            return size;
        }

        @Override
        protected Long doInBackground(String... args) {
            long size = 0;
            for (int idx = 0; idx < args.length; ++idx) {
                // A path that throws adds nothing, and the sum of the other paths is kept.
                try {
                    size += calculateSize(new File(args[idx]));
                } catch (Exception e) {
                }
            }

            return size;
        }


        @Override
        protected void onPostExecute(Long result) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                cacheSizeText.setText(FileUtil.formatFileSize(result));
            }
        }
    }
}

/*
 * Lets the user preview a recording through AiSound voice effects and save the chosen effect as a
 * new .wav entry in the voice list. The recording path and its duration in milliseconds arrive as
 * intent extras. Each effect item click shows one selection marker, plays the recording with an
 * effect number and remembers that number. Save renders the recording with the last remembered
 * effect into the cache voice folder, then adds a VoiceRecord to the front of VoiceStorage's list
 * on the UI thread. A handler poll keeps the wave animation running only while AiSound reports
 * playback.
 */
package com.welvetra.svoice.ui.voice;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.welvetra.svoice.R;
import com.welvetra.svoice.storage.VoiceStorage;
import com.welvetra.svoice.model.VoiceRecord;
import com.welvetra.svoice.ui.base.BaseActivity;
import com.welvetra.svoice.ui.base.MessageHandler;
import com.welvetra.svoice.util.AmrConverter;
import com.welvetra.svoice.util.CacheDirUtil;
import com.welvetra.svoice.util.ToastUtil;
import com.welvetra.svoice.widgets.LoadingDialog;
import com.welvetra.svoice.widgets.vwv.VoiceWaveView;

import io.microshow.aisound.AiSound;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 变声页面
 */
public class ChangeVoiceActivity extends BaseActivity implements View.OnClickListener, MessageHandler.Callback {

    /**
     * Started by playVoice and stopped from onMessage once AiSound no longer reports playback.
     */
    private VoiceWaveView waveView;
    /**
     * Path of the recording to transform; an .amr path is replaced by the result of
     * AmrConverter.convert before AiSound uses it.
     */
    private String voicePath;
    /**
     * Effect number of the last preview, which save passes to AiSound; it stays 0 until an item is
     * clicked, so saving straight away uses effect 0.
     */
    private int voiceEffect = 0;
    /**
     * Recording length in milliseconds from the intent, copied unchanged into the saved
     * VoiceRecord.
     */
    private long voiceDuration;

    /**
     * Slots map to the selection markers found in initData: 0 original, 1 selMore, 2 selBigUncle,
     * 3 selFan, 4 selLoli, 5 selScary. showOption indexes into this array, so every slot must
     * be filled before the first click.
     */
    private View[] optionViews = new View[6];

    /**
     * Built with this activity as its callback; playVoice queues message 0 on it and onMessage
     * queues it again while playback lasts.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * Hides every marker and then shows the one at index, so exactly one marker is visible after
     * each call.
     */
    private void showOption(int index){
        for (View v : optionViews){
            v.setVisibility(View.GONE);
        }
        optionViews[index].setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews() {
        // Reads the extras VoiceFragment supplies; a missing duration reads as 0.
        voicePath = getIntent().getStringExtra("voice_path");
        voiceDuration = getIntent().getLongExtra("voice_duration", 0);
        // AiSound is set up here and closed again in onDestroy.
        AiSound.init(this);
    }

    @Override
    protected void initData() {
        waveView = findViewById(R.id.wave);
        findViewById(R.id.content_half).setOnClickListener(this);
        findViewById(R.id.content_more_low).setOnClickListener(this);
        findViewById(R.id.layoutBigUncle).setOnClickListener(this);
        findViewById(R.id.layoutFantastic).setOnClickListener(this);
        findViewById(R.id.layoutUltrasonic).setOnClickListener(this);
        findViewById(R.id.layoutScary).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);

        optionViews[0] = findViewById(R.id.selOriginal);
        optionViews[1] = findViewById(R.id.selMore);
        optionViews[2] = findViewById(R.id.selBigUncle);
        optionViews[3] = findViewById(R.id.selFan);
        optionViews[4] = findViewById(R.id.selLoli);
        optionViews[5] = findViewById(R.id.selScary);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_voice;
    }

    @Override
    public void onClick(View v) {
        // The marker slot and the effect number match for most items but not all: layoutFantastic
        // shows slot 3 and plays effect 4, and layoutUltrasonic shows slot 4 and plays effect 3.
        switch (v.getId()){
            case R.id.content_more_low:
                showOption(1);
                playVoice(1);
                break;
            case R.id.content_half:
                showOption(0);
                playVoice(0);
                break;
            case R.id.layoutBigUncle:
                showOption(2);
                playVoice(2);
                break;
            case R.id.layoutFantastic:
                showOption(3);
                playVoice(4);
                break;
            case R.id.layoutUltrasonic:
                showOption(4);
                playVoice(3);
                break;
            case R.id.layoutScary:
                showOption(5);
                playVoice(5);
                break;
            case R.id.btnSave:
                // The dialog stays up until one of the AiSound callbacks hides it.
                final LoadingDialog loadingDialog = new LoadingDialog(ChangeVoiceActivity.this, "声音合成中，请稍后...", true, null);
                loadingDialog.show();

                String savedir = CacheDirUtil.subDir(this, "voice");
                // For effect 2 the name is the label for case 2, an underscore, the current time
                // in milliseconds and .wav; an effect without a label gives a name that starts
                // with the underscore.
                final String fileName = getVoiceName(voiceEffect) + "_" + System.currentTimeMillis()+".wav";
                File save = new File(savedir, fileName);
                // An empty target file is created up front; a failure here is only printed, and
                // the save still goes ahead.
                if (save.exists() == false) {
                    try {
                        save.createNewFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A save before any preview converts the .amr recording as playVoice does.
                if (!TextUtils.isEmpty(voicePath) && voicePath.endsWith(".amr")) {
                    voicePath = AmrConverter.convert(voicePath, true);
                }
                // 以当前选中的变声效果异步保存原始录音，结果通过回调通知
                AiSound.saveSoundAsync(voicePath, save.getAbsolutePath(), voiceEffect, new AiSound.IAiSoundListener() {

                    //将原始录音保存成对应的输出音频效果,成功后自动回调
                    @Override
                    public void onFinish(String srcPath, final String destPath, int effect) {
                        // Dialog, storage and toast work is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 隐藏dialog
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.hide();
                                    loadingDialog.dismiss();
                                }

                                List<VoiceRecord> list = VoiceStorage.getInstance(ChangeVoiceActivity.this).getVoiceList();
                                // A null list from storage is treated as empty.
                                if (list == null) {
                                    list = new ArrayList<>();
                                }

                                VoiceRecord voiceRecord = new VoiceRecord();
                                voiceRecord.setName(fileName);
                                voiceRecord.setFilePath(destPath);
                                voiceRecord.setDuration(voiceDuration);
                                voiceRecord.setSaveDate(System.currentTimeMillis());
                                // Inserting at index 0 keeps the stored list newest first; the
                                // whole list is then written back.
                                list.add(0, voiceRecord);

                                VoiceStorage.getInstance(ChangeVoiceActivity.this).saveVoiceList(list);
                                ToastUtil.showToast(ChangeVoiceActivity.this, "保存成功", Toast.LENGTH_SHORT);
                            }
                        });

                    }

                    //错误回调
                    @Override
                    public void onError(final String error) {
                        // A failure only hides the dialog and shows the error text; nothing is
                        // added to storage, and the target file created before the save stays in
                        // place.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 隐藏dialog
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.hide();
                                    loadingDialog.dismiss();
                                }

                                ToastUtil.showToast(ChangeVoiceActivity.this, "出错了: " + error, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
                break;

            case R.id.close:
                finish();
                break;
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AiSound.close();
        // Pending polls are removed so that onMessage does not touch the wave view of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused while the page is hidden and resumed in onResume.
        AiSound.pauseSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AiSound.resumeSound();
    }

    /**
     * Clearing queued messages before sending a new one keeps a single poll chain when items are
     * clicked in quick succession; the first check runs after 1000 ms.
     */
    public void playVoice(int effect) {

        if (!TextUtils.isEmpty(voicePath) && voicePath.endsWith(".amr")) {
            voicePath = AmrConverter.convert(voicePath, true);
        }
        // Stored before playback so that a later save uses the effect that was previewed.
        voiceEffect = effect;

        // 以所选变声效果异步播放原始录音
        AiSound.playSoundAsync(voicePath, effect);
        waveView.start();
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onMessage(Message msg) {
        // While AiSound reports playback, the check repeats every 800 ms; the first false result
        // stops the wave and ends the chain.
        if (AiSound.isPlay()) {
            handler.sendEmptyMessageDelayed(0, 800);
        }
        else{
            waveView.stop();
        }
    }

    /**
     * 根据数据获取变声类型
     *
     */
    private String getVoiceName(int voiceEffect) {
        // Returns the label for an effect number, or an empty string for any number outside 0 to
        // 5.
        String voiceName = "";
        switch (voiceEffect) {
            case 0:
                voiceName = "原声";
                break;
            case 1:
                voiceName = "萝莉";
                break;
            case 2:
                voiceName = "大叔";
                break;
            case 3:
                voiceName = "惊悚";
                break;
            case 5:
                voiceName = "空灵";
                break;
            case 4:
                voiceName = "搞怪";
                break;
        }

        return voiceName;
    }


}

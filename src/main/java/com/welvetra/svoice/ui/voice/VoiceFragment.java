/*
 * Drives the recording screen around the shared VoiceRecorderPlayer. The start button asks for
 * microphone and storage permissions, and when they are granted it attaches a listener and records
 * into the cache voice folder. The listener swaps the start view for the recording panel, updates
 * the timer text each second and keeps the success flag from the last stop. Cancel stops the
 * recording and resets the screen. Save stops the recording and, after a successful stop, opens
 * ChangeVoiceActivity with the file path and the duration in milliseconds.
 */
package com.welvetra.svoice.ui.voice;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvetra.svoice.R;
import com.welvetra.svoice.permission.PermissionCallback;
import com.welvetra.svoice.permission.PermissionHelper;
import com.welvetra.svoice.ui.base.BaseFragment;
import com.welvetra.svoice.util.CacheDirUtil;
import com.welvetra.svoice.util.TimeUtil;
import com.welvetra.svoice.util.ToastUtil;
import com.welvetra.svoice.widgets.vwv.VoiceWaveView;

/**
 * 录音页面
 */
public class VoiceFragment extends BaseFragment implements View.OnClickListener {

    private TextView timeText;
    private VoiceWaveView waveView;
    private View startPanel;
    private View recordingPanel;
    private View saveButtonLayout;

    /**
     * Singleton from VoiceRecorderPlayer.getInstance, obtained in initViews.
     */
    private VoiceRecorderPlayer recorder;
    // What the recorder reported when it last stopped.
    private boolean recordSucceeded;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.startBtn:
            {
                PermissionHelper.request(getActivity(), new String[]{
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // The listener is set again on each grant, replacing any earlier
                                // one, and before the recording starts, so that onRecordStart
                                // reaches this fragment.
                                recorder.setRecordListener(new VoiceRecorderPlayer.RecordListener() {
                                    @Override
                                    public void onRecordStart() {
                                        recordingPanel.setVisibility(View.VISIBLE);
                                        startPanel.setVisibility(View.GONE);
                                        saveButtonLayout.setVisibility(View.VISIBLE);
                                        waveView.start();
                                    }

                                    @Override
                                    public void onRecordProgress(int elapsed) {
                                        // elapsed is in seconds, so 65 becomes 65000 ms for
                                        // TimeUtil.
                                        timeText.setText(TimeUtil.formatDuration(elapsed * 1000));
                                    }

                                    @Override
                                    public void onRecordStop(boolean succeed, int totalSeconds, String targetPath) {
                                        recordSucceeded = succeed;
                                    }
                                });

                                String path = CacheDirUtil.subDir(VoiceFragment.this.getContext(), "voice");
                                recorder.startRecordTo(path);
                            }

                            @Override
                            public void onDenied() {
                                ToastUtil.showToast(VoiceFragment.this.getContext(), R.string.no_permission, Toast.LENGTH_SHORT);
                            }
                        });
                break;
            }
            case R.id.emptyImageBtn:
            {
                waveView.stop();
                // The stop still reports through the listener, but the recorded file is left where
                // it is; only the screen is reset.
                recorder.stopRecord();
                recordingPanel.setVisibility(View.GONE);
                startPanel.setVisibility(View.VISIBLE);
                saveButtonLayout.setVisibility(View.GONE);
                timeText.setText("00:00");
                break;
            }
            case R.id.saveBtn:
            {
                waveView.stop();
                // stopRecord reports through onRecordStop before returning, which updates
                // recordSucceeded for the check below, so it must run first.
                recorder.stopRecord();

                // After a successful start this is the .amr file path; if the recorder never
                // started, it is the folder passed to startRecordTo.
                final String voicePath = recorder.getRecordPath();
                // Whole seconds counted by the recorder's ticks, turned into milliseconds: 7 ticks
                // give 7000.
                final long duration = recorder.getElapsedSeconds()*1000;

                // A recording that stopped as failed, under a whole second, opens nothing.
                if (recordSucceeded) {
                    startActivity(new Intent(getContext(), ChangeVoiceActivity.class)
                            .putExtra("voice_path", voicePath)
                            .putExtra("voice_duration", duration));
                }

                recordingPanel.setVisibility(View.GONE);
                startPanel.setVisibility(View.VISIBLE);
                saveButtonLayout.setVisibility(View.GONE);
                timeText.setText("00:00");
                break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_voice;
    }

    @Override
    protected void initViews(View rootView) {
        recorder = VoiceRecorderPlayer.getInstance(this.getContext());
        
        recordingPanel = rootView.findViewById(R.id.recordingPanel);
        waveView = rootView.findViewById(R.id.wave);
        timeText = rootView.findViewById(R.id.textTime);
        saveButtonLayout = rootView.findViewById(R.id.layoutSave);

        // The start button itself is the view that is hidden while recording and shown again after
        // a stop.
        startPanel = rootView.findViewById(R.id.startBtn);
        startPanel.setOnClickListener(this);

        // 停止录音并进入变声页面
        rootView.findViewById(R.id.saveBtn).setOnClickListener(this);
        // 取消按钮
        rootView.findViewById(R.id.emptyImageBtn).setOnClickListener(this);
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shared recorder lets go of this page's views.
        recorder.setRecordListener(null);
    }


}

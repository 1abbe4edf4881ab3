/*
 * Bottom-sheet dialog offering play, share, delete and cancel actions for one VoiceRecord. The
 * record is passed as a serializable argument under "voiceBean" and read back in onCreate, so it
 * survives fragment recreation. Delete rewrites the list held by VoiceStorage and then posts a
 * VoiceWorksUpdateEvent so subscribers reload. Each action ends by dismissing the dialog.
 */
package com.welvetra.svoice.ui.works;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.welvetra.svoice.R;
import com.welvetra.svoice.model.VoiceRecord;
import com.welvetra.svoice.model.event.VoiceWorksUpdateEvent;
import com.welvetra.svoice.util.FileUtil;
import com.welvetra.svoice.storage.VoiceStorage;
import com.welvetra.svoice.ui.base.BaseBottomDialog;
import com.welvetra.svoice.ui.voice.VoiceRecorderPlayer;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VoiceHandleDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * Use this factory rather than the constructor: onCreate reads the record from the arguments
     * Bundle, and without setArguments getArguments() returns null.
     */
    public static VoiceHandleDialog newInstance(VoiceRecord voiceRecord) {
        VoiceHandleDialog dialog = new VoiceHandleDialog();
        Bundle args = new Bundle();
        args.putSerializable("voiceBean", voiceRecord);
        dialog.setArguments(args);
        return dialog;
    }

    private VoiceRecord voiceRecord;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voiceRecord = (VoiceRecord) getArguments().getSerializable("voiceBean");
    }

    @Override
    protected void initViews(View view) {
        // Every action view routes to onClick, which switches on the view id.
        view.findViewById(R.id.base_voice_play).setOnClickListener(this);
        view.findViewById(R.id.base_voice_share).setOnClickListener(this);
        view.findViewById(R.id.base_voice_delete).setOnClickListener(this);
        view.findViewById(R.id.base_voice_cancel).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_voice_handle;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_voice_play:
                String voicePath = voiceRecord.getFilePath();
                VoiceRecorderPlayer.getInstance(getContext()).playFile(voicePath);
                dismiss();
                break;
            case R.id.base_voice_share:
                FileUtil.shareFile(getContext(), voiceRecord.getFilePath());
                dismiss();
                break;
            case R.id.base_voice_delete:
                // Records are matched by file path with TextUtils.equals, which also counts two
                // null paths as equal.
                List<VoiceRecord> voiceRecords = VoiceStorage.getInstance(getContext()).getVoiceList();
                if (voiceRecords != null && !voiceRecords.isEmpty()) {
                    // Remove the matching record and its file, then persist the updated list
                    for (Iterator<VoiceRecord> iterator = voiceRecords.iterator(); iterator.hasNext(); ) {
                        VoiceRecord item = iterator.next();
                        if (TextUtils.equals(item.getFilePath(), voiceRecord.getFilePath())) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException during the loop. The break stops at
                            // the first match, so if several records share the path, only one is
                            // removed.
                            iterator.remove();
                            try {
                                File file = new File(item.getFilePath());
                                if (file.isFile() && file.exists()) {
                                    // The file is deleted only when it exists as a regular file. A
                                    // failed delete or any exception is ignored, and the record is
                                    // still dropped from the saved list.
                                    file.delete();
                                }
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }
                    VoiceStorage.getInstance(getContext()).saveVoiceList(voiceRecords);
                }
                // Posted even when storage returned no list, so WorksFragment reloads after every
                // delete.
                EventBus.getDefault().post(new VoiceWorksUpdateEvent());
                dismiss();
                break;
            case R.id.base_voice_cancel:
                dismiss();
                break;
        }
    }
}

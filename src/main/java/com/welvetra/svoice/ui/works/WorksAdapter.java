/*
 * RecyclerView adapter listing saved voice recordings, one row per VoiceRecord with its name, save
 * time and duration. Tapping a row plays the file through the shared VoiceRecorderPlayer, and
 * tapping the more button opens VoiceHandleDialog for that record. setWorks replaces the list
 * wholesale and redraws every row.
 */
package com.welvetra.svoice.ui.works;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetra.svoice.R;
import com.welvetra.svoice.model.VoiceRecord;
import com.welvetra.svoice.ui.base.BaseViewHolder;
import com.welvetra.svoice.ui.voice.VoiceRecorderPlayer;
import com.welvetra.svoice.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class WorksAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * This must be a FragmentActivity, because the more button casts it to get the support
     * FragmentManager.
     */
    protected Context context;
    private LayoutInflater inflater;

    private List<VoiceRecord> works;

    public WorksAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        works = new ArrayList<>();
    }

    /**
     * Keeps the caller's list reference rather than copying it. Null is accepted and counts as
     * empty in getItemCount.
     */
    public void setWorks(List<VoiceRecord> works) {
        this.works = works;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return works == null ? 0 : works.size();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every position uses the same row layout and WorksViewHolder, so viewType is ignored.
        View view = inflater.inflate(R.layout.item_voice_works, parent, false);
        return new WorksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bind(works.get(position), position);
    }

    class WorksViewHolder extends BaseViewHolder<VoiceRecord> {

        private TextView nameText;
        private ImageView moreButton;
        private TextView dateText;
        private TextView durationText;

        public WorksViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.baseItem_name);
            moreButton = itemView.findViewById(R.id.baseItem_more);
            dateText = itemView.findViewById(R.id.baseItem_date);
            durationText = itemView.findViewById(R.id.baseItem_duration);
        }

        @Override
        public void bind(final VoiceRecord model, int position) {
            nameText.setText(model.getName());
            dateText.setText(TimeUtil.formatDate(model.getSaveDate(), "yyyy-MM-dd HH:mm"));
            // The prefix is the Chinese label for duration, and TimeUtil formats the raw duration
            // value.
            durationText.setText("时长：" + TimeUtil.formatDuration(model.getDuration()));
            // Listeners are set again on each bind because holders are recycled. Since model is
            // final, the anonymous classes capture the record from this bind.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
                    VoiceHandleDialog.newInstance(model).showDialog(manager);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VoiceRecorderPlayer.getInstance(context).playFile(model.getFilePath());
                }
            });
        }
    }
}

/*
 * Fragment showing saved recordings, loaded from VoiceStorage into a WorksAdapter. The list is
 * read each time the page becomes visible and again whenever a VoiceWorksUpdateEvent arrives on
 * the main thread, for example after a delete in VoiceHandleDialog. Hiding the page stops any
 * playback in progress.
 */
package com.welvetra.svoice.ui.works;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetra.svoice.R;
import com.welvetra.svoice.storage.VoiceStorage;
import com.welvetra.svoice.model.VoiceRecord;
import com.welvetra.svoice.model.event.VoiceWorksUpdateEvent;
import com.welvetra.svoice.ui.base.BaseFragment;
import com.welvetra.svoice.ui.voice.VoiceRecorderPlayer;
import com.welvetra.svoice.widgets.loadingview.LoadingView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WorksFragment extends BaseFragment {

    private LoadingView loadingView;
    private WorksAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so events can arrive before the views
        // exist.
        EventBus.getDefault().register(this);
    }

    private void lazyLoad() {
        // adapter stays null until initViews runs, so a visibility change or event before then
        // does nothing.
        if (adapter != null) {
            List<VoiceRecord> works = VoiceStorage.getInstance(getContext()).getVoiceList();
            // A null or empty list shows the empty-state text ("no data") instead of updating the
            // adapter.
            if (works == null || works.isEmpty()) {
                loadingView.setEmpty("暂无数据");
            } else {
                loadingView.hideLoading();
                adapter.setWorks(works);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_works;
    }

    @Override
    protected void initViews(View contentView) {
        loadingView = contentView.findViewById(R.id.works_loading);
        RecyclerView recyclerView = contentView.findViewById(R.id.works_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // With no item animator, the full redraw from setWorks does not animate rows.
        recyclerView.setItemAnimator(null);
        adapter = new WorksAdapter(getContext());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            lazyLoad();
        } else if (VoiceRecorderPlayer.getInstance(getContext()).isPlaying()) {
            // Stop playback when the page is hidden
            VoiceRecorderPlayer.getInstance(getContext()).stopPlay();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateVoiceWorksEvent(VoiceWorksUpdateEvent event) {
        lazyLoad();
    }
}

/*
 * Hosts the app's three bottom tabs, showing one fragment per tab in a shared container. Each
 * NavigationButton carries its fragment class and, once created, its fragment. selectTab moves the
 * selection and visibility hint between buttons, and switchFragment hides the old fragment and
 * adds or shows the new one. The activity also asks for the agreement at start and needs two quick
 * back presses to exit.
 */
package com.welvetra.svoice.ui.main;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvetra.svoice.R;
import com.welvetra.svoice.config.AgreementStore;
import com.welvetra.svoice.storage.AppDataInitializer;
import com.welvetra.svoice.ui.base.BaseActivity;
import com.welvetra.svoice.ui.main.nav.NavigationButton;
import com.welvetra.svoice.ui.mine.MineFragment;
import com.welvetra.svoice.ui.voice.VoiceFragment;
import com.welvetra.svoice.ui.works.WorksFragment;
import com.welvetra.svoice.util.ToastUtil;
import com.welvetra.svoice.widgets.ArgumentDialog;

import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private NavigationButton voiceButton;
    private NavigationButton worksButton;
    private NavigationButton mineButton;
    /**
     * The selected tab, null until the first selectTab; its fragment is the one being shown.
     */
    private NavigationButton currentButton;
    private FragmentManager fragmentManager;
    /**
     * Time in milliseconds of the last back press that only showed the exit hint; it starts at 0,
     * so the first press never exits.
     */
    private long lastBackPressTime;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        loadData();
    }

    @Override
    protected void initData() {
        applyStatusBarPadding(false);
        fragmentManager = getSupportFragmentManager();
        voiceButton = findViewById(R.id.nav_button_voice);
        worksButton = findViewById(R.id.nav_button_works);
        mineButton = findViewById(R.id.nav_button_mine);
        voiceButton.setOnClickListener(this);
        worksButton.setOnClickListener(this);
        mineButton.setOnClickListener(this);

        voiceButton.setup(R.drawable.icon_tab_convert, R.string.main_tab_0,
                VoiceFragment.class);
        worksButton.setup(R.drawable.icon_tab_works, R.string.main_tab_1,
                WorksFragment.class);
        mineButton.setup(R.drawable.icon_tab_mine, R.string.main_tab_2,
                MineFragment.class);

        // 清除所有之前的Fragment
        removeAllFragments();
        // 选中第一个
        selectTab(voiceButton);
    }

    /**
     * Returns at once when nb is already selected. nb.getFragment() is non-null after
     * switchFragment even though that commit runs later, because switchFragment stores a new
     * fragment on the button before committing.
     */
    private void selectTab(NavigationButton nb) {
        if (currentButton != null) {
            if (currentButton==nb){
                return;
            }
            currentButton.setSelected(false);
            currentButton.getFragment().setUserVisibleHint(false);
        }
        nb.setSelected(true);
        switchFragment(currentButton, nb);
        nb.getFragment().setUserVisibleHint(true);
        currentButton = nb;
    }

    /**
     * Drops every fragment the manager already holds, for example restored ones, since the buttons
     * start with no fragment and would add fresh copies beside them. commitNow finishes the
     * removal before selectTab adds the first tab's fragment; with nothing to remove, nothing is
     * committed.
     */
    private void removeAllFragments() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        boolean needCommit = false;
        if (fragmentTransaction != null && fragmentList != null && fragmentList.size() != 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment != null) {
                    needCommit = true;
                    fragmentTransaction.remove(fragment);
                }
            }
            if (needCommit) {
                fragmentTransaction.commitNow();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the three navigation buttons are registered with this listener.
        if (v instanceof NavigationButton) {
            selectTab((NavigationButton) v);
        }
    }

    /**
     * Until the agreement is accepted, every start asks for it: agreeing sets up the app's data as
     * VoiceApplication does at an agreed start, declining leaves.
     */
    private void loadData(){
        if (AgreementStore.isProtocolAgreed(this)) {
            return;
        }
        ArgumentDialog dialog = ArgumentDialog.newInstance();
        dialog.setArgumentDialogClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Any result other than the positive button finishes the activity.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AppDataInitializer.initialize(MainActivity.this);
                } else {
                    finish();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "argument");
    }

    /**
     * 两次返回键间隔小于2秒时退出,否则提示再按一次
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long now = System.currentTimeMillis();
            // Example: a hint shown at 10,000 ms and a press at 11,500 ms gives 1,500 < 2000, so
            // default back handling runs; a press at 12,500 ms shows the hint again and restarts
            // the window.
            if (now - lastBackPressTime < 2000) {
                return super.onKeyDown(keyCode, event);
            }
            ToastUtil.showToast(this, R.string.str_confirm_exit, Toast.LENGTH_SHORT);
            lastBackPressTime = System.currentTimeMillis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The old fragment is hidden rather than removed, so each tab keeps its fragment and state
     * between switches. A tab's fragment is created on its first selection, tagged with its class
     * name and stored on the button, so later calls show that same instance.
     */
    private void switchFragment(NavigationButton currentBt, NavigationButton nextBt) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Set before the steps, since custom animations apply only to steps added after them.
        fragmentTransaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        if (currentBt != null && currentBt.getFragment() != null) {
            fragmentTransaction.hide(currentBt.getFragment());
        }
        if (nextBt != null) {
            if (nextBt.getFragment() == null) {
                // 创建
                Fragment fragment = Fragment.instantiate(this,
                        nextBt.getClx().getName(), null);
                // 将其添加到Activity的Fragment管理器
                fragmentTransaction.add(R.id.fl_container, fragment,
                        nextBt.getTag());
                nextBt.setFragment(fragment);
            } else {
                // 直接显示
                fragmentTransaction.show(nextBt.getFragment());
            }
        }
        fragmentTransaction.commit();
    }
}

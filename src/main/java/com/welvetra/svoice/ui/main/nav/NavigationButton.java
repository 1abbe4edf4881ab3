/*
 * A bottom-bar tab view: a FrameLayout that inflates an icon and a title and passes its selected
 * state to both. It holds the fragment class, the tag and the created fragment for the activity
 * that switches tabs. setup must run before the tag or class is read, since both stay null until
 * then.
 */
package com.welvetra.svoice.ui.main.nav;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.welvetra.svoice.R;

public class NavigationButton extends FrameLayout {
    private ImageView icon;
    private TextView titleView;
    private String tag;
    private Class<?> clazz;
    /**
     * Null until the host creates the fragment on first selection and stores it here.
     */
    private Fragment fragment = null;

    public NavigationButton(Context context) {
        super(context);

        initView();
    }

    public NavigationButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /**
     * 获取当前按钮对应的Fragment的对应意类
     */
    public Class<?> getClx() {
        return clazz;
    }

    /**
     * 获取当前按钮对应的Fragment
     */
    public Fragment getFragment() {
        return fragment;
    }

    /**
     * 持有当前按钮所对应的Fragment
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        icon.setSelected(selected);
        titleView.setSelected(selected);
    }

    @Override
    public String getTag() {
        return tag;
    }

    public NavigationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NavigationButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }


    /**
     * 初始化按钮
     */
    private void initView() {
        // Attaches the inflated children to this button. Every constructor calls this, so icon and
        // titleView are set before setup uses them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_navigation_btn, this, true);
        icon = findViewById(R.id.nav_icon);
        titleView = findViewById(R.id.nav_title);
    }

    /**
     * 设置按钮的内容
     */
    public void setup(@DrawableRes int resIcon, @StringRes int resTitle,
                      Class<?> clx) {
        icon.setImageResource(resIcon);
        titleView.setText(resTitle);
        this.clazz = clx;
        // A null class throws here.
        this.tag = this.clazz.getName();
    }
}

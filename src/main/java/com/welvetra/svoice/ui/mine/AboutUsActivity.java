/*
 * About screen with a back button and two links, each opening WebEmbedActivity on a policy page.
 * The version label is a literal set in initData.
 */
package com.welvetra.svoice.ui.mine;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welvetra.svoice.R;
import com.welvetra.svoice.ui.WebEmbedActivity;
import com.welvetra.svoice.ui.base.BaseActivity;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        TextView version= findViewById(R.id.tvVersion);
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.tvProtocol).setOnClickListener(this);
        findViewById(R.id.tvPrivacy).setOnClickListener(this);
        version.setText("v1.0.0");
    }

    @Override
    public void onClick(View v) {
        // Each link passes a page title under the extra webTitle and a page address under
        // targetUrl.
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvPrivacy:
                startActivity(new Intent(this, WebEmbedActivity.class).putExtra("webTitle", "隐私政策").putExtra("targetUrl", "http://voice.example/voiceweb/privacy.html"));
                break;
            case R.id.tvProtocol:
                startActivity(new Intent(this, WebEmbedActivity.class).putExtra("webTitle", "用户服务协议").putExtra("targetUrl", "http://voice.example/voiceweb/useragreement.html"));
                break;
        }
    }
}

/*
 * Shows a web page under a title bar: initData, which BaseActivity calls after setting the layout,
 * reads the title and address from the starting intent. The back arrow closes the page.
 */
package com.welvetra.svoice.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvetra.svoice.R;
import com.welvetra.svoice.ui.base.BaseActivity;

/**
 * Shows the page at the extra "targetUrl" under the title given in the extra "webTitle".
 */
public class WebEmbedActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_embed;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        findViewById(R.id.ivBack).setOnClickListener(this);
        TextView title = findViewById(R.id.tvTitle);
        title.setText(getIntent().getStringExtra("webTitle"));
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(getIntent().getStringExtra("targetUrl"));
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, so every click here closes the
        // page.
        finish();
    }
}

/*
 * Feedback form with a type choice, a text field and a submit button that is enabled only while
 * the text is non-empty. Submitting shows a thanks toast and closes the screen.
 */
package com.welvetra.svoice.ui.mine;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welvetra.svoice.R;
import com.welvetra.svoice.ui.base.BaseActivity;
import com.welvetra.svoice.util.ToastUtil;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
    private RadioGroup typeGroup;
    private TextView submitButton;
    private EditText contentInput;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        findViewById(R.id.ivBack).setOnClickListener(this);
        typeGroup = findViewById(R.id.rgType);
        submitButton = findViewById(R.id.tvSubmit);
        contentInput = findViewById(R.id.etContent);
        submitButton.setOnClickListener(this);
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the field disables submit again. Before the
                // first edit, the button's state comes from the layout.
                submitButton.setEnabled(!TextUtils.isEmpty(contentInput.getText().toString()));
            }
        });
    }

    /**
     * getCheckedRadioButtonId returns -1 when no type is chosen, which leaves type empty.
     * Otherwise the checked button's label is wrapped in corner brackets, so a label Bug gives
     * 【Bug】.
     */
    private void submit(){
        String type="";
        if (typeGroup.getCheckedRadioButtonId()!=-1){
            type="【"+((RadioButton)findViewById(typeGroup.getCheckedRadioButtonId())).getText().toString()+"】";
        }
        String content=contentInput.getText().toString();
        ToastUtil.showToast(this,"感谢您的反馈",Toast.LENGTH_SHORT);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvSubmit:
                submit();
                break;
        }
    }
}

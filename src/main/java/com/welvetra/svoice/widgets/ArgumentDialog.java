/*
 * Modal consent dialog that asks the user to accept the user agreement and privacy policy before
 * continuing. The body text is built from plain strings plus two clickable, coloured titles that
 * open WebEmbedActivity with a page title and address. The back key, outside touches and cancel
 * cannot close it, so only the agree and cancel buttons do. Agreeing records consent in
 * AgreementStore and then tells the optional listener BUTTON_POSITIVE. Cancelling reports
 * BUTTON_NEGATIVE without recording anything.
 */
package com.welvetra.svoice.widgets;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.welvetra.svoice.R;
import com.welvetra.svoice.config.AgreementStore;
import com.welvetra.svoice.ui.WebEmbedActivity;

public class ArgumentDialog extends DialogFragment {

    public static ArgumentDialog newInstance() {
        return new ArgumentDialog();
    }

    /**
     * Optional, and set through setArgumentDialogClickListener. As a plain field, it is not
     * restored when the system recreates the fragment.
     */
    private DialogInterface.OnClickListener clickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CommonDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_argument, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the back key so the dialog cannot be dismissed with it
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        TextView textView = view.findViewById(R.id.dialog_content);
        textView.setText("请你务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，你可以查看完整版");
        SpannableString agreementLink = new SpannableString("《用户协议》");
        // The ClickableSpan covers the whole title, from 0 to its length. It only reacts to taps
        // because LinkMovementMethod is set on the TextView further down.
        agreementLink.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(getContext(), WebEmbedActivity.class).putExtra("webTitle", "用户服务协议").putExtra("targetUrl", "http://app.example/voiceweb/useragreement.html"));
            }
        }, 0, agreementLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementLink.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), 0, agreementLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(agreementLink);
        textView.append(new SpannableString("和"));
        SpannableString privacyLink = new SpannableString("《隐私政策》");
        privacyLink.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(getContext(), WebEmbedActivity.class).putExtra("webTitle", "隐私政策").putExtra("targetUrl", "http://app.example/voiceweb/privacy.html"));
            }
        }, 0, privacyLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour span's end comes from agreementLink.length(); this is valid only while both
        // titles are the same length, which they currently are (6 characters each).
        privacyLink.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), 0, agreementLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(privacyLink);
        // A transparent highlight hides the background that LinkMovementMethod draws on a tapped
        // span.
        textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Appended last so the text reads: intro, agreement title, the word "and", privacy title,
        // then this closing sentence.
        textView.append("了解我们收集、使用、共享、存储信息的情况，以及对信息的保护措施。如你同意，请点击“同意并使用”开始接受我们的服务。");
        view.findViewById(R.id.dialog_agree).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Consent is stored with the fragment's context right after dismiss. The
                        // listener then receives a null dialog argument together with
                        // BUTTON_POSITIVE.
                        dismiss();
                        AgreementStore.setProtocolAgreed(getContext(), true);
                        if (clickListener != null) {
                            clickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                }
        );
        view.findViewById(R.id.dialog_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refusal is handled only by the listener; nothing is written to
                        // AgreementStore.
                        dismiss();
                        if (clickListener != null) {
                            clickListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                }
        );
    }

    public void setArgumentDialogClickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}

/*
 * Builds a short toast around a plain centred TextView that the caller can colour before showing
 * it. The three calls share the toast and view fields, so Short must run before the other two.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short toast whose text colour and background can be set:
 * new ToastUtil().Short(context, text).setToastBackground(color, drawable).show().
 */
public class ToastUtil {

    private Toast mToast;
    private TextView mTextView;

    public ToastUtil Short(Context context, CharSequence message) {
        mTextView = new TextView(context);
        mTextView.setText(message);
        mTextView.setGravity(Gravity.CENTER);
        // Padding in raw pixels, not dp.
        mTextView.setPadding(24, 16, 24, 16);
        mToast = new Toast(context);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(mTextView);
        return this;
    }

    /**
     * backgroundRes is a drawable resource id, and the text colour is a colour value, not a
     * resource id.
     */
    public ToastUtil setToastBackground(int textColor, int backgroundRes) {
        mTextView.setTextColor(textColor);
        mTextView.setBackgroundResource(backgroundRes);
        return this;
    }

    public void show() {
        mToast.show();
    }
}

/*
 * Shows a simple non-cancelable confirm dialog with a title, a message and two buttons. Setters
 * only store strings and listeners, and onCreate reads them once to fill the layout: it hides an
 * empty title or message and falls back to "Ok" and "Cancel" as button labels. Either button calls
 * its listener and then dismisses, while the back key dismisses without calling any listener.
 */
package com.tornero.biz.customer.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tornero.biz.customer.R;

/**
 * 简单提示框
 */
public class MyDialog extends Dialog implements View.OnClickListener {

    /**
     * 主要点击监听器
     */
    public interface OnMyDialogClickListener {
        void onClick(MyDialog myDialog);
    }

    private String title;
    private String message;
    private String confirmText;
    private String cancelText;

    private TextView titleView;
    private TextView msgView;
    private Button cancelButton;
    private Button confirmButton;

    private OnMyDialogClickListener onConfirmListener;
    private OnMyDialogClickListener onCancelListener;

    public MyDialog(Context context) {
        super(context);
    }

    public MyDialog(Context context, int themeResId) {
        // The passed theme id is not used; the myDialog style is applied.
        super(context, R.style.myDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog2);

        // Set in onCreate, so these apply once the dialog is created; the back key is still
        // handled by onBackPressed below.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        confirmButton = findViewById(R.id.confirm);
        cancelButton = findViewById(R.id.cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        titleView = findViewById(R.id.title);
        msgView = findViewById(R.id.message);
        // Read once here, so setTitle or setMessage calls made after the dialog is created don't
        // change what is shown.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        if (TextUtils.isEmpty(message)) {
            msgView.setVisibility(View.GONE);
        } else {
            msgView.setText(message);
        }

        // An empty or null label falls back to the fixed English text.
        confirmButton.setText(TextUtils.isEmpty(confirmText) ? "Ok" : confirmText);
        cancelButton.setText(TextUtils.isEmpty(cancelText) ? "Cancel" : cancelText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                if (onConfirmListener != null) {
                    // The listener runs before dismiss; with no listener the button still just
                    // closes the dialog.
                    onConfirmListener.onClick(this);
                }
                dismiss();
                break;
            case R.id.cancel:
                if (onCancelListener != null) {
                    onCancelListener.onClick(this);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the dialog even though it is non-cancelable, and calls neither listener.
        dismiss();
    }

    /**
     * 设置标题
     *
     * @param title
     * @return
     */
    public MyDialog setTitle(String title) {
        // A String argument selects this overload over Dialog.setTitle(CharSequence); the value is
        // only stored for onCreate.
        this.title = title;
        return this;
    }

    /**
     * 设置消息文字
     *
     * @param message
     * @return
     */
    public MyDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * 设置点击确认文字
     *
     * @param confirmText
     * @return
     */
    public MyDialog setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    /**
     * 设置点击取消文字
     *
     * @param cancelText
     * @return
     */
    public MyDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    /**
     * 添加确认监听器
     *
     * @param onConfirmListener
     * @return
     */
    public MyDialog addOnConfirmListener(OnMyDialogClickListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
        return this;
    }

    /**
     * 添加取消监听器
     *
     * @param onCancelListener
     * @return
     */
    public MyDialog addOnCancelListener(OnMyDialogClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }
}

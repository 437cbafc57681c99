/*
 * Builds a modal dialog in one of two modes: a normal message box with title, message and optional
 * OK and Cancel buttons, or a progress box with an animated image and title and no buttons.
 * Setters store values in fields and also update the views once they exist, so they can be chained
 * before show(). onCreate inflates the layout, replays the stored values, applies the mode's
 * visibility, and then swaps in any custom view. A button click calls its registered listener and
 * then dismisses. The dialog starts non-cancelable.
 */
package com.tornero.biz.customer.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.biz.customer.R;

/**
 * 自定义加载等待对话框
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    /**
     * The dialog types that mDialogType holds.
     */
    public static final int NORMAL_TYPE = 0;

    /**
     * In this mode show() starts the loading animation, and setDismissAfterPeroid schedules an
     * automatic dismiss.
     */
    public static final int PROGRESS_TYPE = 1;

    private LinearLayout contentview;
    private ImageView spaceshipImage;
    private TextView tipTextView;
    private TextView msgTextView;
    private LinearLayout buttons;
    private Button okButton;
    private Button cancelButton;
    private View view;
    /**
     * With the one-argument constructor this stays 0, which is NORMAL_TYPE.
     */
    private int mDialogType;

    private String okButttonTitle;
    private String cancelButtonTtle;
    private CharSequence mTitleText;
    private CharSequence mContentText;


    private OnMyDialogClickListener mCancelClickListener;
    private OnMyDialogClickListener mConfirmClickListener;

    private Context context;
    /**
     * Wrapper built by setCustomView; in onCreate it replaces every child of contentview.
     */
    private View customView;

    public CustomDialog(Context context) {
        super(context, R.style.custom_dialog);
        this.context = context;
        // The back key and touches outside the dialog don't close it until
        // setDialogCancelable(true) is called.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public CustomDialog(Context context, int dialogType) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.mDialogType = dialogType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog);
        contentview = findViewById(R.id.contentview);
        spaceshipImage = findViewById(R.id.img);
        tipTextView = findViewById(R.id.tipTextView);
        msgTextView = findViewById(R.id.msgTextView);
        view = findViewById(R.id.view);
        buttons = findViewById(R.id.buttons);
        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Views were null when the setters ran earlier, so only the fields were stored; they are
        // applied here. setDialogType runs after them so progress mode hides the message and
        // buttons even if the text setters made them visible.
        setTitleText(mTitleText);
        setContentText(mContentText);
        setCancelText(cancelButtonTtle);
        setConfirmText(okButttonTitle);
        setDialogType(mDialogType);
        // Applied only here, so a setCustomView call after the dialog has been created doesn't
        // change its content.
        if (customView != null) {
            contentview.removeAllViews();
            contentview.addView(customView);
        }
    }


    @Override
    public void show() {
        super.show();
        // super.show() creates the dialog on first use, so spaceshipImage is set by the time the
        // animation starts.
        if (mDialogType == PROGRESS_TYPE) {
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
            spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        }
    }

    public CustomDialog setCustomView(final View contentView) {
        final FrameLayout frameLayout = new FrameLayout(context);
        // Runs after contentView has been laid out; if it is at least 240dp tall, the wrapper gets
        // full width and a fixed 240dp height.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                if (contentView.getHeight() >= dp2px(240)) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp2px(240));
                    frameLayout.setLayoutParams(params);
                }
            }
        });
        frameLayout.addView(contentView);
        // Kept only as a field; it is added to the layout in onCreate.
        customView = frameLayout;
        return this;

    }

    public CustomDialog setDialogCancelable(boolean flag) {
        setCancelable(flag);
        setCanceledOnTouchOutside(flag);
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okButton:
                if (mConfirmClickListener != null) {
                    // The listener runs before dismiss, so it still sees the dialog's state;
                    // dismiss follows whatever the listener does.
                    mConfirmClickListener.onClick(this);
                }
                dismiss();
                break;

            case R.id.cancelButton:
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick(this);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Touches the views without null checks, so it only works once onCreate has run.
     */
    public void setDialogType(int dialogType) {
        this.mDialogType = dialogType;
        switch (mDialogType) {
            // The title, message and each button's visibility are left to their own setters; only
            // the divider and the button row are shown here.
            case NORMAL_TYPE:
                spaceshipImage.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                buttons.setVisibility(View.VISIBLE);
                break;
            case PROGRESS_TYPE:
                spaceshipImage.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
                msgTextView.setVisibility(View.GONE);
                tipTextView.setVisibility(View.VISIBLE);
                buttons.setVisibility(View.GONE);
                // The buttons are hidden one by one as well; a later text setter can show a button
                // again, but its row stays hidden.
                showCancelButton(false);
                showOkButton(false);

        }

    }

    public CustomDialog setCancelText(String buttonTtle) {
        this.cancelButtonTtle = buttonTtle;
        if (null != cancelButton) {
            // A null or empty title hides the button; before onCreate only the field is set.
            if (TextUtils.isEmpty(cancelButtonTtle)) {
                showCancelButton(false);
            } else {
                cancelButton.setText(cancelButtonTtle);
                showCancelButton(true);
            }
        }
        return this;
    }

    public CustomDialog setCancelText(int resID) {
        // Resolved at once through the constructor's context, so an invalid id throws here.
        cancelButtonTtle = context.getResources().getString(resID);
        if (null != cancelButton) {
            if (TextUtils.isEmpty(cancelButtonTtle)) {
                showCancelButton(false);
            } else {
                cancelButton.setText(cancelButtonTtle);
                showCancelButton(true);
            }
        }
        return this;
    }

    public CustomDialog setConfirmText(String _okButttonTitle) {
        this.okButttonTitle = _okButttonTitle;
        if (null != okButton) {
            if (TextUtils.isEmpty(okButttonTitle)) {
                showOkButton(false);
            } else {
                okButton.setText(okButttonTitle);
                showOkButton(true);
            }
        }
        return this;
    }

    public CustomDialog setConfirmText(int resID) {
        okButttonTitle = context.getResources().getString(resID);
        if (null != okButton) {
            if (TextUtils.isEmpty(okButttonTitle)) {
                showOkButton(false);
            } else {
                okButton.setText(okButttonTitle);
                showOkButton(true);
            }
        }
        return this;
    }

    public void showCancelButton(boolean isShow) {
        if (cancelButton != null) {
            cancelButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void showOkButton(boolean isShow) {
        if (okButton != null) {
            okButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public CustomDialog setTitleText(CharSequence title) {
        this.mTitleText = title;
        if (null != tipTextView) {
            // Only null hides the title in this overload; an empty string leaves it visible and
            // blank, while the resource-id overload below also hides it when empty.
            if (mTitleText == null) {
                tipTextView.setVisibility(View.GONE);
            } else {
                tipTextView.setVisibility(View.VISIBLE);
                tipTextView.setText(mTitleText);
            }
        }
        return this;
    }

    public CustomDialog setTitleText(int resID) {
        mTitleText = context.getResources().getString(resID);
        if (null != tipTextView) {
            if (TextUtils.isEmpty(mTitleText)) {
                tipTextView.setVisibility(View.GONE);
            } else {
                tipTextView.setVisibility(View.VISIBLE);
                tipTextView.setText(mTitleText);
            }
        }
        return this;
    }

    public CustomDialog setContentText(CharSequence content) {
        this.mContentText = content;
        if (null != msgTextView) {
            if (TextUtils.isEmpty(mContentText)) {
                msgTextView.setVisibility(View.GONE);
            } else {
                msgTextView.setVisibility(View.VISIBLE);
                msgTextView.setText(mContentText);
            }
        }
        return this;
    }

    public CustomDialog setContentText(int resID) {
        mContentText = context.getResources().getString(resID);
        if (null != msgTextView) {
            if (TextUtils.isEmpty(mContentText)) {
                msgTextView.setVisibility(View.GONE);
            } else {
                msgTextView.setVisibility(View.VISIBLE);
                msgTextView.setText(mContentText);
            }
        }
        return this;
    }

    public CustomDialog setCancelClickListener(OnMyDialogClickListener listener) {
        this.mCancelClickListener = listener;
        return this;
    }

    public CustomDialog setConfirmClickListener(OnMyDialogClickListener listener) {
        this.mConfirmClickListener = listener;
        return this;
    }

    public CustomDialog setDismissAfterPeroid(long millis) {
        // Has no effect in normal mode. The Handler binds to the calling thread's Looper, and the
        // delay counts from this call, not from show().
        if (mDialogType == PROGRESS_TYPE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CustomDialog.this.dismiss();
                }
            }, millis);
        }
        return this;
    }

    public interface OnMyDialogClickListener {
        void onClick(CustomDialog sDialog);
    }

    public int getDialogType() {
        return mDialogType;
    }

    public CharSequence getTitleText() {
        return mTitleText;
    }

    public CharSequence getContentText() {
        return mContentText;
    }

    public String getOkButttonTitle() {
        return okButttonTitle;
    }

    public String getCancelButtonTtle() {
        return cancelButtonTtle;
    }

    public String getCancelText() {
        return cancelButtonTtle;
    }

    public String getConfirmText() {
        return okButttonTitle;
    }

    private int dp2px(int dpVal) {
        // Converts dp to pixels, truncating the fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, getContext().getResources().getDisplayMetrics());
    }
}

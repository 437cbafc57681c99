package com.tornero.biz.customer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.widget.CustomDialog;

/**
 * The base of the app's fragments: the subclass names its layout, reads its data (initData) and
 * then sets up the inflated view (initView). It has the same progress dialog and permission
 * helpers as BaseActivity.
 */
public abstract class BaseFragment extends Fragment {
	protected Activity mActivity;
	protected CustomDialog pDialog;
	protected AlertDialog gotoSettingDialog;
	protected boolean isUserOnline;

	protected abstract int getLayoutId();

	protected abstract void initView(View view, Bundle savedInstanceState);

	protected abstract void initData();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		initData();
		initView(view, savedInstanceState);
		return view;
	}

	/**
	 * Only one progress dialog exists at a time; the flag says whether the back key cancels it.
	 */
	protected void showProgress(String title, boolean indeterminate) {
		dismissProgress();
		pDialog = new CustomDialog(mActivity, 1).setTitleText(title);
		pDialog.setCancelable(indeterminate);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	protected void dismissProgress() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	protected boolean checkPermission(String permission) {
		return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(mActivity, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Offers to open the app's settings page, where a denied permission can be granted.
	 */
	protected void showDialogTipUserGoToAppSetting(int grantFailedTxtId) {
		if (gotoSettingDialog == null) {
			gotoSettingDialog = new AlertDialog.Builder(mActivity)
					.setTitle(grantFailedTxtId)
					.setMessage(R.string.Click_open_to_use_our_app)
					.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
							startActivity(intent);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.setCancelable(false)
					.show();
		} else {
			gotoSettingDialog.show();
		}
	}
}

/*
 * Supplies the shared behaviour of the app's activities. Each activity adds itself to
 * MainApplication's activity list in onCreate and removes itself in onDestroy. Between onStart and
 * onStop it listens on RxBus for DataBeanEvent on the main thread. A token-expired event opens a
 * sign-out or re-login dialog, and any other event goes to the onSubscriptionEventReceived hook.
 * Re-login reads stored credentials and push tokens, posts TYPE_TOKEN_REVALID on success and
 * clears the stored password on failure. Progress-dialog and permission helpers are shared by
 * subclasses.
 */
package com.tornero.biz.customer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.MainApplication;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIStatusBarHelper;
import com.tornero.biz.customer.utils.Rom;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.xgpush.PushUtil;
import com.vivo.push.PushClient;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Created in onStart and released in onStop, so a subclass only receives bus events while it
	 * is started.
	 */
	private Subscription rxSubscription;
	/**
	 * Built lazily once per activity and reused on every later expiry event.
	 */
	private CustomDialog dialog;
	protected CustomDialog pDialog;
	protected AlertDialog gotoSettingDialog;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().getActivitys().add(this);
		QMUIStatusBarHelper.setStatusBarLightMode(this);// 设置字体为深色
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Work is subscribed on a new thread but delivered on the main thread, so the dialog and
		// the hook can touch views directly.
		rxSubscription = RxBus
				.getInstance()
				.toObserverable(DataBeanEvent.class)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<DataBeanEvent>() {
					@Override
					public void call(DataBeanEvent dataBeanEvent) {
						// 10001: 账号未登录
						if (dataBeanEvent.getMsgType()==DataBeanEvent.TYPE_TOKEN_EXPIRED){
							showSignoutDialog();
						}else {
							onSubscriptionEventReceived(dataBeanEvent);
						}
					}
				});
	}

	private void showSignoutDialog() {
		// Push is unregistered and the account is marked offline before any dialog is shown,
		// whichever button the user later picks.
		PushUtil.unResisterPush(getApplicationContext());
		PreferenceUtil.getInstance()
				.putBooleanShareData("isAccountOnline", false);
		final String pwd = PreferenceUtil.getInstance().getShareData(
				"password");
		// A dialog already on screen is dismissed first, so a repeated expiry event ends with a
		// single show of the same instance.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Which variant is built depends on the stored password at the first expiry only; with an
		// empty password the user can only go to LoginActivity. If doLogin later clears the
		// password, the cached dialog still keeps its re-login button.
		if (dialog == null) {
			if (TextUtils.isEmpty(pwd)) {
				dialog = new CustomDialog(BaseActivity.this,
						CustomDialog.NORMAL_TYPE)
						.setContentText(R.string.account_not_login)
						.setDialogCancelable(false)
						.setCancelText(android.R.string.cancel)
						.setConfirmText(android.R.string.ok)
						.setConfirmClickListener(
								new CustomDialog.OnMyDialogClickListener() {
									@Override
									public void onClick(CustomDialog customDialog) {
										MainApplication.getInstance().exit();
										startActivity(new Intent(BaseActivity.this,
												LoginActivity.class));
									}
								})
						.setCancelClickListener(
								new CustomDialog.OnMyDialogClickListener() {
									@Override
									public void onClick(CustomDialog customDialog) {
										MainApplication.getInstance().exit();
										startActivity(new Intent(BaseActivity.this,
												LoginActivity.class));
									}
								});
			} else {
				dialog = new CustomDialog(BaseActivity.this,
						CustomDialog.NORMAL_TYPE)
						.setTitleText(
								android.R.string.dialog_alert_title)
						.setContentText(R.string.login_expired)
						.setDialogCancelable(false)
						.setCancelText(android.R.string.cancel)
						.setConfirmText(R.string.relogin)
						.setConfirmClickListener(
								new CustomDialog.OnMyDialogClickListener() {
									@Override
									public void onClick(CustomDialog customDialog) {
										// Confirm retries login in place with the stored phone
										// number and password instead of leaving for
										// LoginActivity.
										doLogin(BaseActivity.this);
									}
								})
						.setCancelClickListener(
								new CustomDialog.OnMyDialogClickListener() {
									@Override
									public void onClick(CustomDialog customDialog) {
										MainApplication.getInstance().exit();
										startActivity(new Intent(BaseActivity.this,
												LoginActivity.class));
									}
								});
			}
		}
		dialog.show();
	}




	/**
	 * Re-login with the stored phone number and password hash (the password is saved only as its
	 * MD5). A missing value is sent as an empty string.
	 */
	private void doLogin(final Context context) {
		// Passing true lets the user cancel this progress dialog with back.
		showProgress(getString(R.string.logging), true);
		String loginName = PreferenceUtil.getInstance().getShareData("user_tel","");
		String password = PreferenceUtil.getInstance().getShareData("password","");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("phonenumber", loginName);
		jsonObject.put("password", password);
		jsonObject.put("deviceToken", PreferenceUtil.getInstance().getShareData("device_token"));
		jsonObject.put("oppoToken", PreferenceUtil.getInstance().getShareData("oppo_device_token"));
		jsonObject.put("vivoToken", PreferenceUtil.getInstance().getShareData("vivo_device_token"));
		jsonObject.put("huaweiToken", PreferenceUtil.getInstance().getShareData("huawei_device_token"));
		jsonObject.put("miToken", PreferenceUtil.getInstance().getShareData("mi_device_token"));
		jsonObject.put("deviceTokenType", "Android");
		// phoneBrand is filled only on Oppo, on Vivo when PushClient reports support, on EMUI or
		// on MIUI. For example, a Vivo phone without push support sends "".
		if (Rom.isOppo()){
			jsonObject.put("phoneBrand", Rom.getName());
		}else if (Rom.isVivo() && PushClient.getInstance(getApplicationContext()).isSupport()){
			jsonObject.put("phoneBrand", Rom.getName());
		} else if (Rom.isEmui()){
			jsonObject.put("phoneBrand", Rom.getName());
		} else if (Rom.isMiui()){
			jsonObject.put("phoneBrand", Rom.getName());
		}else {
			jsonObject.put("phoneBrand", "");
		}
		RequestBody body = RequestBody.create(
				MediaType.parse("application/json; charset=utf-8"),
				jsonObject.toString());
		DiicipHttp.getLoginInstance().getNormalLoginService().login(body)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<String>() {
					@Override
					public void onCompleted() {
						dismissProgress();
					}
					@Override
					public void onError(Throwable e) {
						dismissProgress();
					}
					@Override
					public void onNext(String s) {
						JSONObject json = JSON.parseObject(s);
						int code = json.getInteger("code");
						// Code 0 means success. Push is re-registered, the account is marked
						// online, and TYPE_TOKEN_REVALID is posted on the bus so other listeners
						// can react.
						if (code == 0) {
							ToastUtil.showShortToast(context,
									R.string.login_success);
							PushUtil.registerPush(getApplicationContext());
							PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
							boolean alarmEnable = PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch");
							if (alarmEnable) {
							}
							// 10002: 登录成功
							RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_REVALID));
						}else {
							// On any non-zero code the stored password is emptied, so a later
							// expiry dialog built from scratch offers only the go-to-login
							// variant.
							PreferenceUtil.getInstance().putShareData("password", "");
							ToastUtil.showLongToastByString(BaseActivity.this,
									json.getString("message"));
						}
					}
				});
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with onStart, so the subscription is not left delivering events to a stopped
		// activity.
		unSubscribe(rxSubscription);
	}
	private void unSubscribe(Subscription subscription) {
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (MainApplication.getInstance().getActivitys().contains(this)) {
			MainApplication.getInstance().getActivitys().remove(this);
		}
	}
	protected void showProgress(String title, boolean indeterminate) {
		// Any earlier progress dialog is dismissed and replaced, keeping at most one per activity.
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
		pDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE)
				.setTitleText(title);
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onProgressDialogCanceled();
			}
		});
		// The second argument only controls whether back can cancel the dialog. A cancel then
		// calls onProgressDialogCanceled; touching outside never cancels.
		pDialog.setCancelable(indeterminate);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	/**
	 * Does nothing once dismissProgress has nulled pDialog.
	 */
	protected void setDialogTitle(String title) {
		if (pDialog != null) {
			pDialog.setTitleText(title);
		}
	}

	protected void onProgressDialogCanceled() {
	}

	/**
	 * 接收推送事件
	 *
	 * @param event
	 */
	protected void onSubscriptionEventReceived(DataBeanEvent event) {
	}

	public void dismissProgress() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
	/**
	 * 判断是否有权限
	 * @param permission
	 * @return
	 */
	protected boolean checkPermission(String permission) {
		// Below API 23 permissions are granted at install time, so the check treats them as
		// granted.
		boolean granted = Build.VERSION.SDK_INT >= 23 ?
				ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED :
				true;
		return granted;
	}

	/**
	 * Defaults to finishing the activity when the user cancels.
	 */
	protected void showDialogTipUserGoToAppSetting(int grantFailedTxtId) {
		showDialogTipUserGoToAppSetting(grantFailedTxtId,true);
	}

	protected void showDialogTipUserGoToAppSetting(int grantFailedTxtId, final boolean isFinish) {
		// 跳转到应用设置界面
		if (gotoSettingDialog == null) {
			gotoSettingDialog = new AlertDialog.Builder(this)
					.setTitle(grantFailedTxtId)
					.setMessage(R.string.Click_open_to_use_our_app)
					.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							goToAppSetting();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isFinish) {
								BaseActivity.this.finish();
							}
						}
					})
					.setCancelable(false)
					.show();
		} else {
			gotoSettingDialog.show();
		}
	}

	// 跳转到权限设置界面
	private void goToAppSetting() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		// Opens this app's system details page. It is launched for a result with request code 123,
		// so onActivityResult can recognise the return.
		startActivityForResult(intent, 123);
	}
}

/*
 * Lets the user bind a device by number, password and optional name. The add button validates the
 * first two fields, then addDev posts all three as a JSON body through DiicipHttp's addDev call,
 * working on a new thread and handling the reply on the main thread. Code 0 returns a DeviceInfo
 * to the caller as the activity result and closes the screen. Other known codes show a message or
 * post a token-expired event on RxBus. The subscription is kept in a field so onDestroy can cancel
 * a request still in flight.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.entities.DeviceInfo;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DevAddActivity extends BaseActivity {

	private EditText etGuid,etGupwd, etName;
	private View devAdd;

	private String ystid;
	/**
	 * Holds the latest addDev request; null until the first submit and replaced on each later one.
	 */
	private Subscription mSubscription;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adddev);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");
		TextView tvTitle = findViewById(R.id.title);
		tvTitle.setText(R.string.add_new_dev);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		etGuid = findViewById(R.id.add_guid);
		etGupwd = findViewById(R.id.add_gupwd);
		etName = findViewById(R.id.add_name);
		devAdd = findViewById(R.id.add_dev);

		// Prefills the device number from the "ystid" extra; the user can still edit it before
		// submitting.
		ystid = getIntent().getStringExtra("ystid");

		etGuid.setText(ystid);

		devAdd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {

				// Number and password must be non-blank after trimming; the name is not checked,
				// so an empty name is sent as "".
				if(TextUtils.isEmpty(etGuid.getText().toString().trim())){
					etGuid.requestFocus();
					etGuid.setError(getString(R.string.please_enter_device_number));
					return;
				}

				if(TextUtils.isEmpty(etGupwd.getText().toString().trim())){
					etGupwd.requestFocus();
					etGupwd.setError(getString(R.string.please_enter_device_password));
					return;
				}

				addDev(etGuid.getText().toString().trim(),etGupwd.getText().toString().trim(),etName.getText().toString().trim());

			}

		});

	}

	private void addDev(final String guid, final String devPwd, final String devName){
		// The progress dialog is dismissed in onCompleted or onError, not in onNext.
		showProgress(getResources().getString(R.string.loading), true);

		JSONObject params = new JSONObject();

		params.put("name", devName);
		params.put("did", guid);
		params.put("password", devPwd);

		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toString());

		// Results arrive on the Android main thread, which is why onNext can show toasts and
		// finish the activity directly.
		mSubscription =  DiicipHttp.getInstance().getNormalService()
				.addDev(body)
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
					public void onNext(String json) {
						int code = JSON.parseObject(json).getInteger("code");

						// On success the DeviceInfo carries the values the user typed, with
						// isOnline and isAdmin set to 1 here rather than taken from the reply.
						if(code == 0) {
							ToastUtil.showShortToast(DevAddActivity.this, R.string.add_dev_lan_success);
							Intent intent = new Intent();
							DeviceInfo info = new DeviceInfo();
							info.setDid(guid);
							info.setName(devName);
							info.setPassword(devPwd);
							info.setIsOnline(1);
							info.setIsAdmin(1);
							intent.putExtra("DeviceInfo",info);
							setResult(RESULT_OK, intent);
							finish();
						}else if(code == 1000){
							// Code 1000 shows no toast here; it only posts the token-expired event
							// on RxBus.
							RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
						}else if(code == 1011){
							ToastUtil.showShortToastByString(DevAddActivity.this, getString(R.string.error_device_pwd));
						}else if(code == 1012){
							ToastUtil.showShortToastByString(DevAddActivity.this, getString(R.string.device_not_activated));
						}else if(code == 1013){
							ToastUtil.showShortToastByString(DevAddActivity.this, getString(R.string.device_has_bind));
						}else if(code == 500){
							// A code outside this list, such as 400, shows nothing, and the
							// progress is then closed by onCompleted.
							ToastUtil.showShortToastByString(DevAddActivity.this, getString(R.string.server_error));
						}
					}
				});
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops callbacks from reaching this destroyed activity; the isUnsubscribed
		// check skips a request that has already ended.
		if (mSubscription != null && !mSubscription.isUnsubscribed()) {
			mSubscription.unsubscribe();
		}
	}
}

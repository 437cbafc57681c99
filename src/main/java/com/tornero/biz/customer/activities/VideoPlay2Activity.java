/*
 * Full-screen player that plays a list of video paths passed in the launching intent on an
 * IJK-based player view, with previous/next, play/pause, seeking, sharing, downloading and
 * deleting. onCreate keeps the entries that contain a dot as the playable list, wires the
 * listeners and loads the chosen clip through showLastNext. onPrepared starts playback and a Timer
 * that copies the position into the seek bar every 500 ms. Tapping the video shows the controls,
 * and a Handler message hides them five seconds later. Cloud clips are fetched with OkHttp into a
 * per-date folder, and a delete returns the removed position with result code 1 and posts a
 * refresh event on RxBus.
 */
package com.tornero.biz.customer.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.entities.KeyValue;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.UriUtils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.VideoPlayerIJK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A single onClick serves every button and the video surface, told apart by view id.
 */
public class VideoPlay2Activity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "VideoPlay2Activity";
    private static final int MSG_CONTROL = 1;
    private static final int REFRESH_PROGRESS_TIME = 500;

    /**
     * Raw list from the intent, which may hold null or dotless entries; index points into this
     * list.
     */
    private ArrayList<String> filePaths;
    private String fileDate, fileName, filePath;
    private boolean isCloudFile;
    /**
     * index is the current clip's position in filePaths and videoIndex its position in videos, and
     * playNext/playLast move both together; isAdmin must equal 1 for the delete button to show.
     */
    private int devNum, index, videoIndex, isAdmin;
    /**
     * isControlShow mirrors the visibility set by setControlView, and isPlaying drives what
     * playOrPause does next.
     */
    private boolean isControlShow, isPlaying;
    /**
     * Last buffer percent reported by the player, drawn as the seek bar's secondary progress.
     */
    private int mCurrentBufferPercentage;
    /**
     * Playable clips only, each keyed by its original position in filePaths so index can be
     * restored when stepping.
     */
    private List<KeyValue<Integer, String>> videos = new ArrayList<>();

    private TextView tv_file_name;
    private VideoPlayerIJK ijkPlayer;
    private ImageView iv_play_pause, iv_play_last, iv_play_next, iv_close;
    private LinearLayout layout_bottom, layout_left;
    private ProgressBar mProgressBar;
    private SeekBar mSeekBar;
    /**
     * Held so releaseSource can cancel a cloud delete request that is still running.
     */
    private Subscription mSubscription;
    /**
     * Null whenever progress polling is stopped; startTimer and cancelTimer keep at most one timer
     * alive.
     */
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //取消状态栏:
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_play2);

        Intent intent = getIntent();
        filePaths = intent.getStringArrayListExtra("filePaths");
        fileDate = intent.getStringExtra("fileDate");
        devNum = intent.getIntExtra("devNum", 0);
        index = intent.getIntExtra("index", 0);
        isAdmin = intent.getIntExtra("isAdmin", 0);
        isCloudFile = intent.getBooleanExtra("isCloudFile", false);

        try {
            // If the native player cannot be loaded the activity is finished.
            IjkMediaPlayer.loadLibrariesOnce(null);
            // Paired with native_profileEnd in onStop.
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Exception e) {
            this.finish();
        }

        // The loop's own index counts kept entries and shadows the field, which is read as
        // this.index; e.g. filePaths ["a.mp4", "folder", "b.mp4"] with index 2 gives videos
        // [(0,a.mp4),(2,b.mp4)] and videoIndex 1.
        for (int i = 0, index = 0; i < filePaths.size(); i++) {
            if (filePaths.get(i) != null && filePaths.get(i).contains(".")) {
                if (i == this.index) {
                    videoIndex = index;
                }
                videos.add(new KeyValue<>(i, filePaths.get(i)));
                index++;
            }
        }

        // The result arrives with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        tv_file_name = findViewById(R.id.tv_file_name);
        layout_bottom = findViewById(R.id.layout_bottom);
        layout_left = findViewById(R.id.layout_left);
        mProgressBar = findViewById(R.id.progressBar);
        mSeekBar = findViewById(R.id.seekBar);
        iv_play_pause = findViewById(R.id.iv_play_pause);
        iv_play_last = findViewById(R.id.iv_play_last);
        iv_play_next = findViewById(R.id.iv_play_next);
        iv_close = findViewById(R.id.iv_close);
        ImageView iv_share = findViewById(R.id.iv_share);
        ImageView iv_delete = findViewById(R.id.iv_delete);
        ImageView iv_download = findViewById(R.id.iv_download);
        ijkPlayer = findViewById(R.id.ijk_player);

        // Player callbacks drive the button icon, the spinner and the progress timer.
        ijkPlayer.setListener(new VideoPlayerListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                mCurrentBufferPercentage = percent;
                Log.d(TAG, "onBufferingUpdate percent: " + percent);
            }

            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Rewinds, starts playback, hides the loading spinner and the controls, then
                // begins polling progress.
                mp.seekTo(0);
                Log.d(TAG, "onPrepared");
                mp.start();// 准备好了就开始播放
                mProgressBar.setVisibility(View.GONE);
                isPlaying = true;
                iv_play_pause.setImageResource(R.mipmap.ic_pause);// 暂停
                setControlView(false);
                refreshProgress();
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.d(TAG, "onCompletion");
                // Rewinds and stops polling, and moves on to the next clip automatically unless
                // this was the last one in videos.
                mp.seekTo(0);
                isPlaying = false;
                iv_play_pause.setImageResource(R.mipmap.ic_play2);// 播放
                resetRefreshProgress();

                if (videoIndex < videos.size() - 1) {
                    playNext();
                }
            }

            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                Log.d(TAG, "onSeekComplete");
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
                Log.d(TAG, "onVideoSizeChanged");
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError what: " + what + " extra: " + extra);
                return false;
            }

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onInfo what: " + what + " extra: " + extra);
                return false;
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's progress is read as a percent of the duration: 30 with a 120000 ms
                // clip seeks to 36000 ms. Nothing happens before the duration is known.
                int progress = seekBar.getProgress();
                if (ijkPlayer.getDuration() > 0) {
                    ijkPlayer.seekTo((long) (progress * ijkPlayer.getDuration() / 100.0));
                    ijkPlayer.start();// 拖动后开始播放
                    isPlaying = true;
                    iv_play_pause.setImageResource(R.mipmap.ic_pause);// 暂停
                    // A timer already exists while playing; it is null only after a pause or
                    // completion, so polling restarts only then.
                    if (mTimer == null) {
                        refreshProgress();
                    }
                }
            }
        });

        // Delete is offered only to admins, download only for cloud clips.
        iv_delete.setVisibility(isAdmin == 1 ? View.VISIBLE : View.GONE);
        iv_download.setVisibility(isCloudFile ? View.VISIBLE : View.GONE);
        // Loads the initial clip and sets the previous/next buttons.
        showLastNext();

        iv_play_pause.setOnClickListener(this);
        iv_play_last.setOnClickListener(this);
        iv_play_next.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_delete.setOnClickListener(this);
        iv_download.setOnClickListener(this);
        ijkPlayer.setOnClickListener(this);
    }

    private void showLastNext() {
        // Takes the text after the last slash; for http paths the query is dropped, so
        // ".../clip.mp4?token=x" shows as "clip.mp4".
        filePath = filePaths.get(index);
        fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        if (filePath.startsWith("http") && fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        tv_file_name.setText(fileName);
        ijkPlayer.setVideoPath(filePath);

        // Previous is hidden on the first clip and next on the last; a single clip hides both.
        // With three videos and videoIndex 2, only previous shows.
        if (videoIndex == 0 && videos.size() == 1) {
            iv_play_last.setVisibility(View.GONE);
            iv_play_next.setVisibility(View.GONE);
        } else if (videoIndex == 0) {
            iv_play_last.setVisibility(View.GONE);
            iv_play_next.setVisibility(View.VISIBLE);
        } else if (videoIndex == videos.size() - 1) {
            iv_play_last.setVisibility(View.VISIBLE);
            iv_play_next.setVisibility(View.GONE);
        } else {
            iv_play_last.setVisibility(View.VISIBLE);
            iv_play_next.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseSource();
    }

    private void releaseSource() {
        // Frees the player, stops polling, drops any pending hide message and cancels the delete
        // request.
        ijkPlayer.release();
        resetRefreshProgress();
        mHandler.removeCallbacksAndMessages(null);
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Runs on the main thread; MSG_CONTROL is the delayed auto-hide of the controls.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONTROL:
                    setControlView(false); // 隐藏控件
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // A click is handled only when isFastClick() returns true.
        if (QMUIDisplayHelper.isFastClick()) {
            switch (v.getId()) {
                case R.id.ijk_player:
                    // Removing the pending hide first means the controls vanish 5 s after the
                    // latest tap, not the first.
                    if (mHandler.hasMessages(MSG_CONTROL)) {
                        mHandler.removeMessages(MSG_CONTROL);
                    }
                    if (!isControlShow) {
                        setControlView(true); // 显示控件
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_CONTROL, 5000); // 5秒后隐藏控件

                    break;
                case R.id.iv_play_pause:
                    playOrPause();
                    break;
                case R.id.iv_play_last:
                    playLast();
                    break;
                case R.id.iv_play_next:
                    playNext();
                    break;
                case R.id.iv_close:
                    finish();
                    releaseSource();
                    break;
                case R.id.iv_share:
                    share();
                    break;
                case R.id.iv_delete:
                    delete();
                    break;
                case R.id.iv_download:
                    try {
                        // download uses the current filePath as its URL, so it is meant for cloud
                        // clips, where the button is visible.
                        download(filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showShortToast(this, R.string.hint_fail_network_request);
                    }
                    break;
            }
        }
    }

    /**
     * No bounds check: the next button is hidden on the last clip and onCompletion checks before
     * calling.
     */
    private void playNext() {
        ++videoIndex;
        index = videos.get(videoIndex).getKey();
        showLastNext();
    }

    /**
     * Relies on the previous button being hidden on the first clip.
     */
    private void playLast() {
        --videoIndex;
        index = videos.get(videoIndex).getKey();
        showLastNext();
    }

    private void download(final String url) {
        showProgress(getResources().getString(R.string.loading), true);
        // The local copy lives under VIDEO_PATH/fileDate/; a name without ".mp4" gets it appended,
        // e.g. "clip_01" becomes "clip_01.mp4". fileName keeps that suffix until showLastNext
        // recomputes it.
        final String path = AppConsts.VIDEO_PATH + fileDate + File.separator;
        if (!TextUtils.isEmpty(fileName) && !fileName.contains(".mp4")) {
            fileName += ".mp4";
        }
        final String filePath = path + fileName;
        final File file = new File(filePath);
        // An existing copy counts as already downloaded and no request is sent.
        if (file.exists()) {
            dismissProgress();
            ToastUtil.showShortToastByString(this, getString(R.string.file_downloaded));
        } else {
            Request request = new Request.Builder().url(url).build();
            // OkHttp runs these callbacks on a background thread, so toasts go through
            // showToastShort and the RxBus post is moved to the UI thread.
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dismissProgress();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dismissProgress();
                    // An error answer or a broken transfer leaves no file, so a later tap
                    // fetches the clip again.
                    if (!UriUtils.saveBody(response, file)) {
                        showToastShort(getString(R.string.hint_fail_network_request));
                        return;
                    }
                    showToastShort(getString(R.string.download_successful));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Tells the local media list to reload so the new file appears.
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_LOCAL));
                        }
                    });
                }
            });
        }
    }

    private void share() {
        // A cloud clip must first exist locally, at the same path download() uses, before it can
        // be attached to a share intent.
        if (isCloudFile) {
            showProgress(getResources().getString(R.string.loading), true);
            final String path = AppConsts.VIDEO_PATH + fileDate + File.separator;
            if (!TextUtils.isEmpty(fileName) && !fileName.contains(".mp4")) {
                fileName += ".mp4";
            }
            final String filePath = path + fileName;
            final File file = new File(filePath);
            if (file.exists()) {//文件存在
                dismissProgress();
                Intent intent = new Intent(Intent.ACTION_SEND);
                Uri uri = UriUtils.getUri(VideoPlay2Activity.this, file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("video/*");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
            } else {
                // 下载云端文件后再分享
                Request request = new Request.Builder().url(VideoPlay2Activity.this.filePath).build();
                new OkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        dismissProgress();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        dismissProgress();
                        // An error answer or a broken transfer leaves no file, so a later tap
                        // fetches the clip again.
                        if (!UriUtils.saveBody(response, file)) {
                            showToastShort(getString(R.string.hint_fail_network_request));
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        Uri uri = UriUtils.getUri(VideoPlay2Activity.this, file);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType("video/*");
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
                    }
                });
            }
        } else {
            // A local clip's path is already a file on the device and is shared directly.
            final File file = new File(filePath);
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri = UriUtils.getUri(VideoPlay2Activity.this, file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("video/*");
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
        }
    }

    private void delete() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setContentText(getResources().getString(R.string.delete));
        customDialog.setConfirmText(android.R.string.ok);
        // Deletion happens only after the user confirms in the dialog.
        customDialog.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
            @Override
            public void onClick(CustomDialog dialog) {
                if (isCloudFile) {
                    deleteCloudFile();
                } else {
                    deleteLocalFile();
                }
            }
        });
        customDialog.setCancelText(android.R.string.cancel);
        customDialog.show();
    }

    private void deleteLocalFile() {
        File file = new File(filePath);
        // Result, refresh event and finish happen only if the file was actually removed.
        boolean delete = file.delete(); // 删除文件
        if (delete) {
            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_LOCAL));
            ToastUtil.showShortToastByString(VideoPlay2Activity.this, getString(R.string.del_success));
            Intent intent = new Intent();
            intent.putExtra("index", index);
            // Result code 1 with the filePaths position lets the caller drop the deleted entry.
            setResult(1, intent);
            finish();
        }
    }

    private void deleteCloudFile() {
        showProgress(getResources().getString(R.string.loading), true);
        // Body is {"did": devNum, "list": [filePath]}, a one-element list holding the current
        // cloud path.
        ArrayList<String> deleteFile = new ArrayList<>();
        deleteFile.clear();
        deleteFile.add(filePath);
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", devNum);
        jsonObject.put("list", deleteFile);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // The request runs on a new thread and results arrive on the main thread, so the UI can be
        // touched directly in onNext.
        mSubscription = DiicipHttp.getInstance().getNormalService().cloudDeviceClear(body)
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
                    public void onNext(String jsonString) {
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        int code = jsonObject.getInteger("code");
                        // Code 0 means deleted, which refreshes the cloud list and closes with the
                        // result; 1000 posts a token-expired event; any other code shows the
                        // server's msg text.
                        switch (code) {
                            case 0:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_CLOUD));
                                ToastUtil.showShortToastByString(VideoPlay2Activity.this, getString(R.string.del_success));
                                Intent intent = new Intent();
                                intent.putExtra("index", index);
                                setResult(1, intent);
                                finish();
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(VideoPlay2Activity.this, jsonObject.getString("msg"));
                        }
                    }
                });
    }

    private void playOrPause() {
        // Pausing stops polling so the bar holds its place; resuming restarts it.
        if (isPlaying) {
            ijkPlayer.pause();
            iv_play_pause.setImageResource(R.mipmap.ic_play2);
            cancelTimer();
        } else {
            ijkPlayer.start();
            iv_play_pause.setImageResource(R.mipmap.ic_pause);
            refreshProgress();
        }
        // Flipped after the branch, so the branch tests the state before the tap.
        isPlaying = !isPlaying;
    }

    private void updateProgress() {
        long currentPosition = ijkPlayer.getCurrentPosition();
        long duration = ijkPlayer.getDuration();
        Log.i("========", "currentPosition:" + currentPosition);
        if (null == mSeekBar) return;
        if (duration > 0) {
            // Position as a percent of duration, e.g. 45000 ms of 180000 ms gives 25; skipped
            // while the duration is still 0.
            int progress = (int) (currentPosition * 100.0 / duration);
            mSeekBar.setProgress(progress);
        }
        mSeekBar.setSecondaryProgress(mCurrentBufferPercentage);
    }

    private void refreshProgress() {
        startTimer();
    }

    private void resetRefreshProgress() {
        cancelTimer();
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
    }

    private void cancelTimer() {
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void startTimer() {
        // Cancelling first keeps a second start from leaving an older timer running.
        cancelTimer();
        mTimer = new Timer();
        // First run is immediate (delay 0), then every REFRESH_PROGRESS_TIME ms on the Timer's own
        // thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 每 500ms 更新一次进度
                updateProgress();
            }
        }, 0, REFRESH_PROGRESS_TIME);
    }

    /**
     * Shows or hides the close button, bottom bar and left bar together and records the state in
     * isControlShow.
     */
    private void setControlView(boolean isShow) {
        if (isShow) {
            iv_close.setVisibility(View.VISIBLE);
            layout_bottom.setVisibility(View.VISIBLE);
            layout_left.setVisibility(View.VISIBLE);
        } else {
            iv_close.setVisibility(View.GONE);
            layout_bottom.setVisibility(View.GONE);
            layout_left.setVisibility(View.GONE);
        }
        isControlShow = isShow;
    }

    private void showToastShort(final String s) {
        // Lets the OkHttp callbacks, which run off the main thread, show toasts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShortToastByString(VideoPlay2Activity.this, s);
            }
        });
    }
}

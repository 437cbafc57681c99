/*
 * Shows device alarm messages in a RecyclerView: each row gets a shortened device name, a
 * localized alarm text, a formatted time and a marker that is visible while the message is unread.
 * Tapping a row opens either a device control screen or a photo viewer for the message's cloud
 * picture, chosen by whether a picture path is present. Tapping an unread row also posts a status
 * update to the server on a new thread and handles the reply on the main thread, where a success
 * code changes the bean and redraws its row. setList replaces the backing list and refreshes every
 * row.
 */
package com.tornero.biz.customer.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.ControlExActivity;
import com.tornero.biz.customer.activities.NewsPhotoActivity;
import com.tornero.biz.customer.entities.NewsBean;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.Utilities;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    protected static final String TAG = "MainActivity";
    private ArrayList<NewsBean> list = new ArrayList<>();
    private Context mContext;
    /**
     * Label read once from resources in the constructor and put before every row's device name.
     */
    private final String device;

    public NewsAdapter(Context mContext){
        this.mContext = mContext;

        device = mContext.getString(R.string.device);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_news,parent,false));
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so an id follows the slot and not the message when
        // rows shift.
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final NewsBean bean = list.get(position);
        String nameStr;
        // A name longer than 7 characters keeps its first 7 plus "...", e.g. "FrontDoorCam"
        // becomes "FrontDo...". A null or empty name falls back to the device id.
        if (!TextUtils.isEmpty(bean.getName())) {
            if (bean.getName().length() > 7) {
                nameStr = bean.getName().substring(0, 7) + "...";
            } else {
                nameStr = bean.getName();
            }
        }else {
            nameStr = bean.getDeviceId();
        }
        // The resource label is joined to the name with a full-width colon.
        String tvStr = String.format(Locale.getDefault(), device+"："+"%s", nameStr);
        holder.tv_device_id.setText(tvStr);

        // type must not be null, since equals is called on it. Unmatched types are shown as their
        // raw text.
        String type = bean.getType();
        if (type.equals("ALARM_BELL")) {
            holder.tv_content.setText(R.string.alarm_bell);
        }else if (type.equals("ALARM_MANUAL")) {
            holder.tv_content.setText(R.string.Manual_alarm);
        }else if (type.equals("ALARM_MOTIONDETECT")) {
            holder.tv_content.setText(R.string.motion_detection_alarm);
        }else if (type.equals("ALARM_PIR")) {
            holder.tv_content.setText(R.string.alarm_pir);
        }else if (type.equals("ALARM_LOW_POWER")) {
            holder.tv_content.setText(R.string.alarm_low_power);
        }else if (type.equals("ALARM_COVER")) {
            holder.tv_content.setText(R.string.Occlusion_alarm);
        }else if (type.equals("ALARM_PROTECT")) {
            holder.tv_content.setText(R.string.alarm_protect);
        }else if (type.equals("ALARM_STAY")) {
            holder.tv_content.setText(R.string.alarm_stay);
        }else if (type.equals("ALARM_TOTAL")) {
            holder.tv_content.setText(R.string.Tamper_alarm);
        }else {
            holder.tv_content.setText(bean.getType());
        }
        // Status 0 means unread; any other value hides the marker.
        if (bean.getStatus() == 0) {
            holder.view_status.setVisibility(View.VISIBLE);
        }else {
            holder.view_status.setVisibility(View.INVISIBLE);
        }
        // getTime must hold whole seconds as a decimal string, or parseLong throws. It is scaled
        // to milliseconds, e.g. "1600000000" becomes 1600000000000.
        holder.tv_time.setText(Utilities.formatDateTime(Long.parseLong(bean.getTime()) * 1000l));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("devName", bean.getName());
                intent.putExtra("devPwd", bean.getPassword());
                intent.putExtra("isAdmin", bean.getIsAdmin());
                intent.putExtra("cloudSwitch", bean.getCloudSwitch());
                intent.putExtra("model", bean.getModel());
                // Without a picture path, devNum is passed as a String. With one, devNum must
                // parse as an int, and the viewer gets a one-entry image list that starts at index
                // 0.
                if (TextUtils.isEmpty(bean.getCloudPicPath())) {
                    intent.putExtra("devNum", bean.getDeviceId());
                    intent.setClass(mContext, ControlExActivity.class);
                }else {
                    intent.putExtra("devNum", Integer.valueOf(bean.getDeviceId()));
                    intent.putExtra("filePath", bean.getCloudPicPath());
                    intent.putExtra("index", 0);
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(bean.getCloudPicPath());
                    intent.putStringArrayListExtra("imgs", paths);
                    intent.putExtra("isCloudFile", true);
                    intent.setClass(mContext, NewsPhotoActivity.class);
                }
                mContext.startActivity(intent);
                // The server update is sent only for unread messages, after the new screen has
                // been started.
                if (bean.getStatus() == 0) {
                    updateMsgStatus(bean, bean.getId());
                }
            }
        });
    }

    /**
     * Sends {"id": unionId, "status": 1} as a UTF-8 JSON body. The bean itself is passed so the
     * reply can find the row again by indexOf, whose result depends on how NewsBean defines
     * equals, even if rows have moved.
     */
    private void updateMsgStatus(final NewsBean bean, int unionId) {
        //请求参数：{"id":1,"status":1}
        JSONObject param = new JSONObject();
        param.put("id", unionId);
        param.put("status", 1);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString());
        DiicipHttp.getInstance().getNormalService().updateMsgStatus(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onNext(String jsonString) {
                        // A reply without a "code" field makes the unboxing to int throw.
                        int code = JSON.parseObject(jsonString).getInteger("code");
                        switch (code) {
                            case 0:
                                // Only code 0 marks the tapped bean read and redraws its row, if it
                                // is still in the list. Other codes and errors leave the unread dot
                                // shown.
                                bean.setStatus(1);
                                int position = list.indexOf(bean);
                                if (position != -1) {
                                    notifyItemChanged(position);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public ArrayList<NewsBean> getList() {
        return list;
    }

    /**
     * The given list becomes the backing list itself, so later changes the caller makes to it show
     * up here.
     */
    public void setList(ArrayList<NewsBean> list){
        this.list = list;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View view_status;
        TextView tv_device_id, tv_time,tv_content;

        public ViewHolder(View itemView) {
            super(itemView);

            view_status = itemView.findViewById(R.id.view_status);
            tv_device_id = itemView.findViewById(R.id.tv_device_id);
            tv_content = itemView.findViewById(R.id.tv_content);
            tv_time = itemView.findViewById(R.id.tv_time);
        }
    }

}

/*
 * Shows each device that has cloud storage as a row with its name, or its id when it has no name,
 * plus its picture and video counts. Tapping a row opens CloudFileActivity with that device's id,
 * password and admin flag as extras. Rows come from setList, which replaces the list and redraws
 * everything. The ViewHolder caches the three text views that onBindViewHolder fills.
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

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.CloudFileActivity;
import com.tornero.biz.customer.entities.CloudDeviceBean;

import java.util.ArrayList;
import java.util.Locale;

public class CloudDeviceAdapter extends RecyclerView.Adapter<CloudDeviceAdapter.ViewHolder> {
    protected static final String TAG = "MainActivity";

    /**
     * Empty until setList, which stores the caller's list itself and not a copy.
     */
    private ArrayList<CloudDeviceBean> list = new ArrayList<>();
    private Context mContext;

    public CloudDeviceAdapter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_cloud_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when rows are inserted or removed.
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CloudDeviceBean bean = list.get(position);
        // Every bean must carry a cloud map, because its counts are read below without a null
        // check.
        final CloudDeviceBean.CloudMapBean cloudMap = bean.getCloudMap();

        // A null or empty name falls back to the device_id2 format filled with the did. Otherwise
        // the device_name2 format is filled with the name.
        if (TextUtils.isEmpty(bean.getName())) {
            holder.tv_did.setText(String.format(Locale.getDefault(), mContext.getString(R.string.device_id2), bean.getDid()));
        } else {
            holder.tv_did.setText(String.format(Locale.getDefault(), mContext.getString(R.string.device_name2), bean.getName()));
        }

        // Both counts are formatted with the default locale, so digits follow the device's locale.
        holder.tv_pic_num.setText(String.format(Locale.getDefault(), mContext.getString(R.string.pictures), cloudMap.getPicNumber()));
        holder.tv_video_num.setText(String.format(Locale.getDefault(), mContext.getString(R.string.videos), cloudMap.getVideoNumber()));

        // The final bean is captured, so the tap opens the record that was bound to this row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CloudFileActivity.class);
                intent.putExtra("devNum", bean.getDid());
                intent.putExtra("devPwd", bean.getPassword());
                intent.putExtra("isAdmin", bean.getIsAdmin());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public ArrayList<CloudDeviceBean> getList() {
        return list;
    }

    public void setList(ArrayList<CloudDeviceBean> list) {
        this.list = list;
        // Redraws every row after the list is replaced.
        notifyDataSetChanged();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_did, tv_pic_num, tv_video_num;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_did = itemView.findViewById(R.id.tv_did);
            tv_pic_num = itemView.findViewById(R.id.tv_pic_num);
            tv_video_num = itemView.findViewById(R.id.tv_video_num);
        }
    }
}

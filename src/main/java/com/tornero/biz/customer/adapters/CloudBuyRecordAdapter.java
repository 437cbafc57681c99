/*
 * Shows purchase records as rows of a RecyclerView, turning each record's file-type and pay-status
 * codes into localized text, and the pay status into a text colour. The host supplies rows through
 * setList and receives taps through the Listener interface. A tap is forwarded only for records
 * still in PAYING state, while a long press is forwarded for every row. Each ViewHolder looks up
 * its text views once, and onBindViewHolder fills them for the record at that position.
 */
package com.tornero.biz.customer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.entities.CloudBuyRecordBean;

import java.util.ArrayList;
import java.util.Locale;

public class CloudBuyRecordAdapter extends RecyclerView.Adapter<CloudBuyRecordAdapter.ViewHolder> {
    protected static final String TAG = "MainActivity";

    /**
     * Starts empty, so getItemCount returns 0 until setList is called. setList stores the caller's
     * list itself rather than a copy.
     */
    private ArrayList<CloudBuyRecordBean> list = new ArrayList<>();
    private Context mContext;
    private Listener mListener;

    public CloudBuyRecordAdapter(Context context) {
        super();
        mContext = context;
    }

    public void setOnListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_cloud_buy_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a record's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The position is always below list.size(), because getItemCount reports that size to the
        // RecyclerView.
        final CloudBuyRecordBean bean = list.get(position);

        int did = bean.getDid();
        int loopDay = bean.getLoopDay();
        String fileType = bean.getFileType();
        final String payStatus = bean.getPayStatus();
        int days = bean.getDays();
        String createTime = bean.getCreateTime();
        double money = bean.getMoney();

        holder.tv_did.setText(String.valueOf(did));

        // Known codes become localized labels, for example "PIC" becomes the Alarm_picture string.
        // Any other code is shown as it stands, and a null file type throws NullPointerException
        // here.
        if (fileType.equals("PIC")) {
            fileType = mContext.getString(R.string.Alarm_picture);
        } else if (fileType.equals("VIDEO")) {
            fileType = mContext.getString(R.string.Alarm_video);
        } else if (fileType.equals("PIC_VIDEO")) {
            fileType = mContext.getString(R.string.Alarm_picture_video);
        }

        String payStatusText;
        int payStatusColorRes;
        // Only PAYING and PAID have their own label and colour. Every other status, unknown ones
        // included, is shown as a failed trade in red.
        if (payStatus.equals("PAYING")) {
            payStatusText = mContext.getString(R.string.paying);
            payStatusColorRes = R.color.greenyellow;
        } else if (payStatus.equals("PAID")) {
            payStatusText = mContext.getString(R.string.trade_success);
            payStatusColorRes = R.color.green;
        } else {
            payStatusText = mContext.getString(R.string.trade_fail);
            payStatusColorRes = R.color.colorRed;
        }

        // Concatenation puts the number before the localized suffix, for example 7 gives "7"
        // followed by the day_loop string.
        holder.tv_loop_day.setText(loopDay + mContext.getString(R.string.day_loop));
        holder.tv_file_type.setText(fileType);
        // Integer division turns days into whole months: 365 gives 12 and 29 gives 0.
        holder.tv_valid_date.setText(String.format(Locale.getDefault(), mContext.getString(R.string.validity_period_months), days / 30));
        holder.tv_time.setText(createTime);
        // The double is printed with Java's default conversion, so 30 appears as "30.0" before the
        // currency string.
        holder.tv_price.setText(money + mContext.getString(R.string.RMB));

        holder.tv_payStatus.setTextColor(mContext.getResources().getColor(payStatusColorRes));
        holder.tv_payStatus.setText(payStatusText);

        // The listener field is read at tap time, so a listener set after binding still receives
        // taps. Rows that are paid or failed ignore plain taps.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null && payStatus.equals("PAYING")){
                    // Reports the position captured when this row was bound.
                    mListener.onClick(position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onLongClick(position);
                }
                // Returning true marks the long press as handled even when no listener is set.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public ArrayList<CloudBuyRecordBean> getList() {
        return list;
    }

    public void setList(ArrayList<CloudBuyRecordBean> list) {
        this.list = list;
        // Redraws every row, because the whole backing list may have changed.
        notifyDataSetChanged();
    }

    public interface Listener {
        void onClick(int position);
        void onLongClick(int position);
    }


    /**
     * Looks up each text view once per inflated row, so binding a recycled row costs no lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_did, tv_loop_day, tv_file_type, tv_valid_date, tv_time, tv_price, tv_payStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_did = itemView.findViewById(R.id.tv_did);
            tv_loop_day = itemView.findViewById(R.id.tv_loop_day);
            tv_file_type = itemView.findViewById(R.id.tv_file_type);
            tv_valid_date = itemView.findViewById(R.id.tv_valid_date);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_payStatus = itemView.findViewById(R.id.tv_payStatus);
        }
    }
}

/*
 * Shows cloud storage plans as a single-choice list. Each row shows the loop length, the file
 * type, the price and, for discounted plans, a struck-through discount price. Tapping a plan that
 * is not yet checked makes it the only checked bean, notifies the OnItemClickListener, and redraws
 * all rows. Tapping the plan that is already checked does nothing, so the selection cannot be
 * cleared by tapping. The checked flag lives in the beans themselves, so the caller's list holds
 * the choice.
 */
package com.tornero.biz.customer.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.entities.CloudProductBean;

import java.util.ArrayList;

public class CloudProductAdapter extends RecyclerView.Adapter<CloudProductAdapter.ViewHolder> {

    private ArrayList<CloudProductBean> list = new ArrayList<>();
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    public CloudProductAdapter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_cloud_buy, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final CloudProductBean bean = list.get(position);
        // The loop days number is concatenated before the localized day_loop suffix.
        holder.tv_loop_day.setText(bean.getLoop_day() + mContext.getString(R.string.day_loop));

        String file_type = bean.getFile_type();
        // Known codes map to localized labels. Any other code is shown unchanged, and a null code
        // throws NullPointerException.
        if (file_type.equals("PIC")) {
            file_type = mContext.getString(R.string.Alarm_picture);
        } else if (file_type.equals("VIDEO")) {
            file_type = mContext.getString(R.string.Alarm_video);
        } else if (file_type.equals("PIC_VIDEO")) {
            file_type = mContext.getString(R.string.Alarm_picture_video);
        }
        holder.tv_file_type.setText(file_type);

        // Only an isDiscount value of 1 shows the discount line. The text is still set below, so
        // it is ready whenever the line is visible.
        holder.tv_price_discount.setVisibility(bean.getIsDiscount() == 1 ? View.VISIBLE : View.GONE);
        // For example, a discount price of 10 gives "10" followed by the RMB_month string.
        holder.tv_price_discount.setText(bean.getDiscount_price() + mContext.getString(R.string.RMB_month));
        holder.tv_price.setText(bean.getPrice() + mContext.getString(R.string.RMB_month));

        // The selected state of the panel and its texts follows the bean's checked flag, so
        // state-dependent drawables and colours show the chosen plan.
        holder.panel.setSelected(bean.isChecked());
        holder.tv_loop_day.setSelected(bean.isChecked());
        holder.tv_file_type.setSelected(bean.isChecked());
        holder.tv_price.setSelected(bean.isChecked());

        holder.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the flag from the list at tap time, not from the bean captured at bind
                // time, so changes made by earlier taps are seen.
                boolean checked = list.get(position).isChecked();
                if (!checked) {
                    // Checks only the tapped index and unchecks all others. For example, with
                    // three plans and index 0 checked, tapping index 1 leaves 0 false, 1 true and
                    // 2 false.
                    for (int i = 0; i < list.size(); i++) {
                        CloudProductBean bean = list.get(i);
                        if (position == i) {
                            if(mOnItemClickListener != null){
                                // Called before the tapped bean's flag is set to true, so the
                                // listener still sees it unchecked.
                                mOnItemClickListener.onItemClick(position);
                            }
                            bean.setChecked(true);
                        }else {
                            bean.setChecked(false);
                        }
                    }
                    // A full refresh redraws both the row that lost the selection and the row that
                    // gained it.
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(ArrayList<CloudProductBean> list) {
        this.list = list;
        // Stores the caller's list itself, so checked flags set by taps are written into that
        // list.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_loop_day, tv_file_type, tv_price, tv_price_discount;
        View panel;

        /**
         * Looks up the panel and text views once per inflated row.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            panel = itemView.findViewById(R.id.panel);
            tv_loop_day = itemView.findViewById(R.id.tv_loop_day);
            tv_file_type = itemView.findViewById(R.id.tv_file_type);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_price_discount = itemView.findViewById(R.id.tv_price_discount);
            // Strike-through is added once per holder, keeping the paint's other flags, so every
            // discount text bound into it is drawn crossed out.
            tv_price_discount.getPaint().setFlags(tv_price_discount.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
}

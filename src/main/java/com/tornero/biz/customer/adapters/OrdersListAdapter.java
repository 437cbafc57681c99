/*
 * Renders a user's orders: each row shows the order number and date, one sub-view per product with
 * its option rows, the total item count and price, tracking info when present, and action buttons
 * whose visibility follows the order status id. The confirm, cancel and delete buttons open a
 * CustomDialog, and its confirm callback builds a JSON request body that carries the order id and
 * the stored user token, after putting up a progress dialog. showProgress and dismissProgress
 * share the single pDialog field, so the adapter holds at most one progress dialog at a time.
 * setOrders only swaps the list reference, so callers must notify the adapter themselves.
 */
package com.tornero.biz.customer.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.entities.Order;
import com.tornero.biz.customer.entities.OrderProduct;
import com.tornero.biz.customer.entities.ProductInfo;
import com.tornero.biz.customer.entities.ProductOption;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.widget.CustomDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 我的订单列表
 */
public class OrdersListAdapter extends RecyclerView.Adapter<OrdersListAdapter.ViewHolder> {
    private Activity context;
    private CustomDialog pDialog;
    /**
     * Backing list read by every bind and by the request methods through positions captured at
     * bind time.
     */
    private ArrayList<Order> orders = new ArrayList<>();
    /**
     * Set through setOnAdapterNotifier.
     */
    private AdapterNotifier mAdapterNotifier;
    /**
     * Set through the method named OnViewItemClick.
     */
    private OnViewItemClick mOnItemClick;

    public OrdersListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_order_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Order order = orders.get(position);
        holder.order_id.setText(String.format("订单号: %s",order.getOrder_id()));
        holder.order_time.setText(String.format("%s", order.getDate_added()));
        // A recycled holder still holds the previous order's product views; without clearing,
        // products from different orders would pile up in one row.
        holder.itemProducts.removeAllViews();
        // Running sum of the quantities of this order's products.
        int count = 0;
        for (int i = 0; i < order.getProduct_info().size(); i++) {
            final OrderProduct orderProduct =  order.getProduct_info().get(i);
            // Inflated with no parent, so layout parameters declared on the item's root are not
            // applied.
            final View view = LayoutInflater.from(context).inflate(R.layout.item_order_products, null);
            LinearLayout productPropsContainer = view.findViewById(R.id.ll_goods_props);
            // Clears any children the layout declares before one row is added per option.
            productPropsContainer.removeAllViews();
            for (int k = 0; k < orderProduct.getOption().size(); k++) {

                final ProductInfo productInfo = orderProduct.getOption().get(k);
                View propsView = LayoutInflater.from(context).inflate(R.layout.item_props_cart_product, null);
                TextView tv_item_title = propsView.findViewById(R.id.tv_item_title);
                TextView tv_item_value = propsView.findViewById(R.id.tv_item_value);
                tv_item_title.setText("IPC 远程控制/智能控制/实时视频/报警推送");
                // Only the first value of each option is shown; an option with an empty value list
                // throws here. The title is the same fixed text for every option.
                tv_item_value.setText(productInfo.getProduct_option_value().get(0).getName());
                productPropsContainer.addView(propsView);
            }
            holder.itemProducts.addView(view);
            ImageView ivProduct = view.findViewById(R.id.order_item_image);
            TextView    tvProductName = view.findViewById(R.id.order_item_name);
            TextView    tvProductPrice = view.findViewById(R.id.order_item_price);
            TextView    tvProductCount = view.findViewById(R.id.order_item_count);
            // Every product shows the same bundled image, with ic_no_image used if loading fails.
            Glide.with(context).load(R.mipmap.ban_goods1).error(R.mipmap.ic_no_image).into(ivProduct);
            tvProductName.setText("IPC 远程控制/智能控制/实时视频/报警推送");
            // Price is shown with two decimals using the device locale, e.g. 12.5 gives "¥12.50",
            // or "¥12,50" where the comma is the decimal mark.
            tvProductPrice.setText(String.format(Locale.getDefault(), "¥%.2f",  orderProduct.getPrice()));
            tvProductCount.setText(String.format("x%s", orderProduct.getQuantity()));
            // Quantity must be a decimal integer string or parseInt throws. The total-count label
            // shows the quantities summed over the order's products.
            count += Integer.parseInt( orderProduct.getQuantity());
            // The label is rewritten on each pass, so it ends at the full sum, e.g. quantities "2"
            // and "3" show 2, then 5.
            String str_count = String.format(context.getResources().getString(R.string.store_goodslist_count), count);
            holder.tvTotalCount.setText(str_count);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        String express_num = order.getExpress_num();
        // The literal string "undefined" is treated like a missing tracking number and hides the
        // express block.
        if (!TextUtils.isEmpty(express_num) && !express_num.equals("undefined")) {
            holder.layout_express.setVisibility(View.VISIBLE);
            String logistics_info = String.format("%s(%s)",order.getExpress_num(),order.getExpress_company_name());
            holder.logistics.setText(logistics_info);
        }else {
            holder.layout_express.setVisibility(View.GONE);
        }
        // The order total is filled into the pattern from the store_goodslist_price string
        // resource.
        String str_price = String.format(context.getResources().getString(R.string.store_goodslist_price),order.getOrder_total());
        holder.tvTotalPrice.setText(str_price);


        holder.logisticsDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The position used here is the one captured at bind time, not looked up again when the
        // dialog is confirmed.
        holder.confirmOrderButton.setOnClickListener(new View.OnClickListener() {//确认收货
            @Override
            public void onClick(View view) {
                new CustomDialog(context)
                        .setContentText(R.string.order_confirm)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                JSONObject jsonObject = new JSONObject();
                                // This lookup passes no default, unlike the one in requestDel and
                                // requestCancel.
                                jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
                                // The order id is sent as a string.
                                jsonObject.put("order_id", "" + order.getOrder_id());
                                requestNet(jsonObject.toString(), position);
                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .show();

            }
        });
        holder.cancelOrderButton.setOnClickListener(new View.OnClickListener() {//取消订单
            @Override
            public void onClick(View view) {
                new CustomDialog(context)
                        .setContentText(context.getString(R.string.cancel_order))
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                // requestCancel reads the order from orders by this captured
                                // position, so the list must not have changed since the bind.
                                requestCancel(position);
                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .show();

            }
        });
        holder.deleteOrderButton.setOnClickListener(new View.OnClickListener() {//删除订单
            @Override
            public void onClick(View view) {
                new CustomDialog(context)
                        .setContentText(R.string.delete_confirm)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {

                                // Same captured-position rule as for cancel.
                                requestDel(position);

                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .show();

            }
        });
        holder.commentOrderButton.setOnClickListener(new View.OnClickListener() {//评论订单
            @Override
            public void onClick(View view) {
            }
        });
        holder.payOrderButton.setOnClickListener(new View.OnClickListener() {//付款订单
            @Override
            public void onClick(View view) {
            }
        });
        holder.drawbackOrderButton.setOnClickListener(new View.OnClickListener() {//退货订单
            @Override
            public void onClick(View view) {
            }
        });
        // Every case sets the visibility of the same seven views, so a recycled holder does not
        // keep a button from the order it showed before. The status text is filled in only in the
        // cases that show it.
        switch (order.getOrder_status_id()) {//1-待付款,2-待发货,3-待收货,4-已收货,5-已完成,6-已取消,7-退款中,8-已退款,9-退款申请中,10-退款失败,11-退款被驳回,12-已评价,13-已删除,14-需要退货
            case 1:
                holder.payOrderButton.setVisibility(View.VISIBLE);//付款订单
                holder.orderStatusDescribe.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 2:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.orderStatusDescribe.setVisibility(View.VISIBLE);
                holder.orderStatusDescribe.setText(order.getOrder_status());
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.GONE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.VISIBLE);
                holder.cancelOrderButton.setText(R.string.order_cancel);
                break;
            case 3:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.orderStatusDescribe.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.VISIBLE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.GONE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 4:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.orderStatusDescribe.setVisibility(View.VISIBLE);
                holder.orderStatusDescribe.setText(order.getOrder_status());
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.GONE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 5:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.orderStatusDescribe.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.VISIBLE);
                // The return button stays visible in this state but is enabled at full opacity
                // only within 7 days of the order date; afterwards it is disabled and drawn at
                // half opacity.
                if (isReturnGoods(order.getDate_added())){//可申请7天退货
                    holder.drawbackOrderButton.setEnabled(true);
                    holder.drawbackOrderButton.setAlpha(1);
                }else {
                    holder.drawbackOrderButton.setEnabled(false);
                    holder.drawbackOrderButton.setAlpha(0.5f);
                }
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 6:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.orderStatusDescribe.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 12://已评价
                holder.payOrderButton.setVisibility(View.GONE);
                holder.orderStatusDescribe.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.VISIBLE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.VISIBLE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 9://退款申请中
            case 11://退款被驳回
                holder.payOrderButton.setVisibility(View.GONE);
                holder.orderStatusDescribe.setVisibility(View.VISIBLE);
                holder.orderStatusDescribe.setText(order.getOrder_status());
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 14://需要退货
                holder.payOrderButton.setVisibility(View.GONE);
                holder.orderStatusDescribe.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.VISIBLE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            // Unlisted ids, such as 7 and 8, share the handling of 10 and 13, where only delete is
            // shown.
            default:
            case 10://退款失败
            case 13://已删除
                holder.payOrderButton.setVisibility(View.GONE);
                holder.orderStatusDescribe.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Puts up a non-cancelable progress dialog, then wraps the given JSON text in a UTF-8 JSON
     * request body.
     */
    private void requestNet(String body, int position) {
        showProgress(context.getResources().getString(R.string.loading), false);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
    }

    /**
     * position must still point at the same order in orders; an index past the end throws. The
     * body carries the order id and the stored token, or "" when no token is stored.
     */
    private void requestDel(int position) {
        showProgress(context.getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("order_id", orders.get(position).getOrder_id());
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
    }

    /**
     * Builds the same body as requestDel, with the order looked up by position.
     */
    private void requestCancel(int position) {
        showProgress(context.getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("order_id", orders.get(position).getOrder_id());
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
    }

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
    }

    /**
     * Any dialog already held is dismissed first, so the new one replaces it. cancelable decides
     * whether the user can cancel it, and a touch outside it never dismisses it.
     */
    protected void showProgress(String msg, boolean cancelable) {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        pDialog = new CustomDialog(context, CustomDialog.PROGRESS_TYPE)
                .setTitleText(msg);
        pDialog.setCancelable(cancelable);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }

    /**
     * Does nothing when no dialog is held, and clears the field so a later call also does nothing.
     */
    public void dismissProgress() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Caches the row's views so each bind skips the findViewById lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView order_id,order_time,orderStateText,orderStatusDescribe;
        TextView tvTotalCount,tvTotalPrice, logistics;
        LinearLayout itemProducts;
        Button drawbackOrderButton, payOrderButton, cancelOrderButton, confirmOrderButton, commentOrderButton, deleteOrderButton, logisticsDetail;
        LinearLayout layout_express;

        public ViewHolder(View itemView) {
            super(itemView);
            order_id = itemView.findViewById(R.id.order_id);
            order_time = itemView.findViewById(R.id.order_time);
            itemProducts = itemView.findViewById(R.id.order_item_product);
            orderStatusDescribe = itemView.findViewById(R.id.order_item_topost);
            payOrderButton = itemView.findViewById(R.id.order_item_pay);
            confirmOrderButton = itemView.findViewById(R.id.order_item_confirm);
            deleteOrderButton = itemView.findViewById(R.id.order_item_delete);
            commentOrderButton = itemView.findViewById(R.id.order_item_comment);
            cancelOrderButton = itemView.findViewById(R.id.order_item_cancel);
            tvTotalCount = itemView.findViewById(R.id.tv_goods_total_count);
            tvTotalPrice = itemView.findViewById(R.id.tv_goods_total_price);
            drawbackOrderButton = itemView.findViewById(R.id.order_item_drawback);
            logistics = itemView.findViewById(R.id.tv_express_num);
            layout_express = itemView.findViewById(R.id.layout_express);
            logisticsDetail = itemView.findViewById(R.id.bt_logistics);
        }
    }

    /**
     * Parses orderTime as "yyyy-MM-dd HH:mm:ss" and returns false only when the current time is
     * more than seven days after it, e.g. an order placed eight days ago gives false, one placed
     * six days ago gives true. A string that fails to parse leaves the result true.
     */
    private boolean isReturnGoods(String orderTime) {
        boolean isReturn = true;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date order = format.parse(orderTime);
            Date current = new Date();
            long timeO = order.getTime();
            long timeC = current.getTime();
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, with the long suffix on the last factor.
            long sevenDay = 7 * 24 * 60 * 60 * 1000L;
            if (timeC > timeO + sevenDay) {
                isReturn = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isReturn;
    }

    public void setOnAdapterNotifier(AdapterNotifier listener) {
        mAdapterNotifier = listener;
    }
    public void OnViewItemClick(OnViewItemClick listener) {
        mOnItemClick = listener;
    }
    /**
     * Callback with no arguments, stored in mAdapterNotifier.
     */
    public interface AdapterNotifier {
        void notifys();
    }
    /**
     * Callback stored in mOnItemClick.
     */
    public interface OnViewItemClick {
        void onPayClickListener();
    }
}

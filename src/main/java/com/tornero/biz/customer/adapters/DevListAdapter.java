/*
 * Shows the user's devices in a RecyclerView, with an optional footer row after the last device.
 * Each device row shows the name or id, a cached snapshot or a default background, the online
 * state, the cloud status icon and an unread badge. Taps on a device row's preview and buttons go
 * to EventListener with the row position. A tap on the footer opens DevConfigActivity when the
 * stored account flag is on, and otherwise posts a token-expired event on RxBus. Two static maps
 * keep per-device connection timing: setDeviceList resets them, and isCanConnect reads them to
 * allow at most one connection every 15 seconds, showing a countdown dialog while an attempt is
 * blocked.
 */
package com.tornero.biz.customer.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.DevConfigActivity;
import com.tornero.biz.customer.entities.DeviceInfo;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.widget.BadgeView;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.RoundedImageView.RoundedImageView;
import com.wanshi.player.BizPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DevListAdapter extends RecyclerView.Adapter<DevListAdapter.ViewHolder> {

    protected static final String TAG = "MainActivity";

    /**
     * getItemViewType returns only TYPE_FOOTER or TYPE_NORMAL. onBindViewHolder still has a branch
     * for TYPE_HEADER.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_NORMAL = 2;

    /**
     * These maps are static, so every adapter instance shares them for the life of the process.
     * Both are keyed by the device id string. lastClickTimeMap holds the time of the last allowed
     * connection, and timeConnLeftMap holds the milliseconds since then.
     */
    public static HashMap<String, Long> timeConnLeftMap = new HashMap<>();
    public static HashMap<String, Long> lastClickTimeMap = new HashMap<>();

    private CustomDialog waitDialog;
    private CountDownTimer mCountDownTimer;
    private View parentView;
    private List<DeviceInfo> deviceList;
    private Activity context;
    private EventListener listener;
    /**
     * Zero means no footer. A positive layout resource adds one extra row after the devices.
     */
    private int mFooterViewRes;

    public DevListAdapter(Activity context) {
        this.context = context;
        deviceList = new ArrayList<>();
    }

    public void setOnEventListener(final EventListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the caller's list itself and does not notify the adapter, so the caller must refresh
     * the rows. Resetting both times to 0 for each device means its first isCanConnect check
     * measures from the epoch and is allowed.
     */
    public void setDeviceList(List<DeviceInfo> deviceList) {
        this.deviceList = deviceList;
        for (DeviceInfo deviceInfo : deviceList) {
            timeConnLeftMap.put(deviceInfo.getDid(), 0L);
            lastClickTimeMap.put(deviceInfo.getDid(), 0L);
        }
        for (DeviceInfo deviceInfo : deviceList) {
            // Long.parseLong throws NumberFormatException for a did that is not numeric. That
            // would stop the loop after the timing maps were already reset.
            BizPlayer.BizNetAppAddDevice(Long.parseLong(deviceInfo.getDid()), deviceInfo.getPassword());
        }
    }

    public List<DeviceInfo> getDeviceList() {
        return deviceList;
    }

    public void remove(int position) {
        // Does not notify the adapter, so the caller must report the removal.
        deviceList.remove(position);
    }

    public DeviceInfo get(int position) {
        return deviceList.get(position);
    }

    public void update(long did, int status) {
        int position = 0;
        for (DeviceInfo deviceInfo : deviceList) {
            // The did is compared as a decimal string, so 123 matches "123". Only the first match
            // is updated. Its list index equals its adapter position, because the footer comes
            // after all devices.
            if (deviceInfo.getDid().equals(String.valueOf(did))) {
                deviceInfo.setIsOnline(status);
                notifyItemChanged(position);
                break;
            }
            position++;
        }
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    @Override
    public DevListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer layout is inflated only when one is set and the row is the footer type. Every
        // other row uses the device layout.
        if (mFooterViewRes > 0 && viewType == TYPE_FOOTER) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(mFooterViewRes, parent, false);
            return new ViewHolder(layout, viewType);
        }
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device2, parent, false);
        return new ViewHolder(layout, viewType);
    }

    public void setFooterView(@LayoutRes int footerView) {
        mFooterViewRes = footerView;
        // After the resource is set, getItemCount already counts the footer, so the insertion is
        // reported at the new last position.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // With three devices and a footer, the count is 4 and position 3 is the footer.
        return mFooterViewRes > 0 && position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows even when a footer is set.
        return deviceList == null ? 0 : mFooterViewRes <= 0 ? deviceList.size() : deviceList.size() + 1;
    }

    @Override
    public void onBindViewHolder(final DevListAdapter.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_NORMAL) {
            final DeviceInfo deviceInfo = deviceList.get(position);
            final String remoteId = deviceInfo.getDid();
            int isAdmin = deviceInfo.getIsAdmin();

            // Only devices where isAdmin is 1 show the share button.
            holder.layout_share.setVisibility(isAdmin == 1 ? View.VISIBLE : View.GONE);
            String name = deviceInfo.getName();
            if (TextUtils.isEmpty(name)) {
                holder.devName.setText(remoteId);
            } else {
                holder.devName.setText(name);
            }

            // The default background alternates between even and odd rows. It is replaced below
            // when a cached snapshot file exists.
            holder.devPreview.setImageResource(position % 2 == 0 ? R.mipmap.bg_default_dev1 : R.mipmap.bg_default_dev2);
            // getExternalCacheDir returns null when shared storage is unavailable, and then the
            // default background stays. The snapshot path is the cache directory, then the did,
            // then ".jpg".
            File cacheDir = context.getApplication().getExternalCacheDir();
            if (cacheDir != null) {
                String filePath = cacheDir.getPath() + File.separator + remoteId + ".jpg";
                File file = new File(filePath);
                if (file.exists()) {
                    holder.devPreview.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            }

            // Only status 1 gets the positive background. Statuses 0, 1 and 2 each set a label,
            // and other values set no text here.
            int status = deviceInfo.getIsOnline();
            boolean isDevOnline = status == 1;
            int backgroundRes = isDevOnline ? R.drawable.shape_corner_positive_bg : R.drawable.shape_corner_negative_bg;
            holder.devState.setBackgroundResource(backgroundRes);
            if (status == 0) {
                holder.devState.setText(R.string.device_offline);
            } else if (status == 1) {
                holder.devState.setText(R.string.device_online);
            } else if (status == 2) {
                holder.devState.setText(R.string.sleep);
            }

            int cloudStatus = deviceInfo.getCloudSwitch();
            // The icon is made visible first, so a recycled row that hid it shows it again. Values
            // 1, 2 and 3 each pick an icon, and any other value hides it.
            holder.iv_cloud.setVisibility(View.VISIBLE);
            if (cloudStatus == 1) {
                holder.iv_cloud.setImageResource(R.mipmap.ic_cloud_white);
            } else if (cloudStatus == 2) {
                holder.iv_cloud.setImageResource(R.mipmap.ic_cloud_expired);
            } else if (cloudStatus == 3) {
                holder.iv_cloud.setImageResource(R.mipmap.ic_cloud_closed_white);
            } else {
                holder.iv_cloud.setVisibility(View.GONE);
            }

            // Attaches the holder's badge to the news button and shows the unread count as text.
            holder.badgeView.setHideOnNull(true);
            holder.badgeView.setBadgeMargin(0, 0, 0, 21);//显示未读消息
            holder.badgeView.setTargetView(holder.layout_news);
            holder.badgeView.setText(String.valueOf(deviceInfo.getUnReadCount()));

            // Each listener receives the position captured when this row was bound.
            holder.devPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.itemClick(position);
                    }
                }
            });
            holder.devPreview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.longClick(position);
                    }
                    return true;
                }
            });
            holder.layout_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.shareClick(position);
                    }
                }
            });
            holder.layout_news.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.newsClick(position);
                    }
                }
            });
            holder.layout_setup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.settingClick(position);
                    }
                }
            });
        } else if (getItemViewType(position) == TYPE_HEADER) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.itemClick(position);
                    }
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The footer opens setup only when the stored isAccountOnline flag is true and
                    // QMUIDisplayHelper.isFastClick() returns true. When the flag is false, a
                    // token-expired event is posted instead.
                    if (PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")) {
                        if (QMUIDisplayHelper.isFastClick()) {
                            context.startActivity(new Intent(context, DevConfigActivity.class));
                        }
                    } else {
                        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                    }
                }
            });
        }
    }

    /**
     * Returns true when an attempt is blocked and false when it is allowed. For example, 6000 ms
     * after the last allowed attempt the call is blocked, and a countdown of 15000 − 6000 = 9000
     * ms updates the remaining seconds once per second.
     */
    private boolean isCanConnect(int finalPosi) {
        String deiveID = deviceList.get(finalPosi).getDid();
        // The did must be in lastClickTimeMap, which setDeviceList ensures. Unboxing a missing
        // entry throws NullPointerException.
        timeConnLeftMap.put(deiveID, System.currentTimeMillis() - lastClickTimeMap.get(deiveID));
        long timeLeft = timeConnLeftMap.get(deiveID);
        if (timeLeft < 15000) {
            waitDialog = new CustomDialog(context).setTitleText(android.R.string.dialog_alert_title)
                    .setContentText(String.format(Locale.getDefault(), "请等待%ds后再次连接", (timeLeft / 1000)))
                    .setCancelText(android.R.string.cancel)
                    .setCancelClickListener(new CustomDialog.OnMyDialogClickListener() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            // Cancelling both closes the dialog and stops the timer, so no later
                            // tick updates a dismissed dialog.
                            waitDialog.dismiss();
                            if (null != mCountDownTimer) {
                                mCountDownTimer.cancel();
                                mCountDownTimer = null;
                            }
                        }
                    });
            waitDialog.show();
            mCountDownTimer = new CountDownTimer(15000 - timeLeft, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    waitDialog.setContentText(String.format(Locale.getDefault(), "请等待%ds后再次连接", (millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    // When the wait runs out, the dialog is closed and cleared.
                    cancel();
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }
                }
            }.start();
            return true;
        } else
            lastClickTimeMap.put(deiveID, System.currentTimeMillis());
        return false;
    }

    /**
     * Holds the views of a device row. They are found once per inflated row, and each holder gets
     * its own BadgeView.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView devName;
        TextView devState;
        RoundedImageView devPreview;
        ImageView layout_news;
        ImageView layout_setup;
        ImageView layout_share;
        ImageView iv_cloud;
        BadgeView badgeView;

        ViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == mFooterViewRes) return;
            devName = itemView.findViewById(R.id.tv_item_devname);
            devState = itemView.findViewById(R.id.tv_item_devstate);
            devPreview = itemView.findViewById(R.id.iv_item_goodspre);
            layout_news = itemView.findViewById(R.id.layout_news);
            layout_setup = itemView.findViewById(R.id.layout_setup);
            layout_share = itemView.findViewById(R.id.layout_share);
            iv_cloud = itemView.findViewById(R.id.iv_cloud);
            // The badge is built from the activity and attached to its target view during binding.
            badgeView = new BadgeView(context);
        }
    }

    /**
     * Positions passed to these callbacks are adapter positions. For device rows they equal
     * indexes into the device list.
     */
    public interface EventListener {

        void itemClick(int position);

        void longClick(int position);

        void newsClick(int position);

        void settingClick(int position);

        void shareClick(int position);

    }
}

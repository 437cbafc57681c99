package com.tornero.biz.customer.widget.Banner;

/**
 * Same OnBannerClick(int) signature as the deprecated OnBannerClickListener.
 */
public interface OnBannerListener {
    /**
     * banner的点击事件
     *
     * @param position 位置
     */
    void OnBannerClick(int position);
}

/*
 * Deprecated callback that reports the position of the tapped banner.
 */
package com.tornero.biz.customer.widget.Banner;

@Deprecated
public interface OnBannerClickListener {
    void OnBannerClick(int position);
}

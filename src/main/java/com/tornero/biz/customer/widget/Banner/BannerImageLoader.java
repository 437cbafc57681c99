package com.tornero.biz.customer.widget.Banner;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image loader for Banner pages that are plain ImageViews; a subclass only loads the picture.
 */
public abstract class BannerImageLoader implements ImageLoaderInterface<ImageView> {

    @Override
    public ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }
}

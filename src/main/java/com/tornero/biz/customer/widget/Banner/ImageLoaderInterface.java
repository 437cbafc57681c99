/*
 * Lets a banner plug in its own image handling: createImageView builds the view, and displayImage
 * loads a path into it.
 */
package com.tornero.biz.customer.widget.Banner;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public interface ImageLoaderInterface<T extends View> extends Serializable {

	//用于图片加载
    void displayImage(Context context, Object path, T view);

    //这里创建ImageView,可以创建用于不同图片显示的View,如GifView
    T createImageView(Context context);
}

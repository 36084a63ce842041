/*
 * Glide loaders for ImageViews: a plain load that uses one drawable for both placeholder and
 * error, an animated GIF load, and a center-cropped load with rounded corners.
 */
package com.example.yinleme.zhuanzhuandashi.utils;

import android.content.Context;
import android.widget.ImageView;

import com.blankj.utilcode.util.ConvertUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class ImageLoadUtils {
    public static void loadImage(String path, ImageView imageView, int placeholder) {
        Glide.with(imageView.getContext()).load(path)
                .apply(new RequestOptions().placeholder(placeholder).error(placeholder))
                .into(imageView);
    }

    /**
     * gif 会动
     */
    public static void loadImage2(String path, ImageView imageView, Context context) {
        // asGif makes Glide decode the file as an animated GIF rather than a still frame.
        Glide.with(context).asGif().load(path).into(imageView);
    }

    public static void loadRoundedCornersImage(String path, ImageView imageView, int placeholder, int radius) {
        // CenterCrop runs before RoundedCorners, so the corners are cut from the cropped result;
        // radius is given in dp and converted to pixels.
        Glide.with(imageView.getContext()).load(path)
                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(ConvertUtils.dp2px(radius)))
                        .placeholder(placeholder).error(placeholder))
                .into(imageView);
    }
}

/*
 * A timer on the main looper moves nCurrent through listImages, and each step loads that image
 * through the Glide loader and sets the title of the same index. start() resets to the first image
 * and arms the timer, a click reports the current index, and detaching cancels pending steps.
 */
package com.lornelia.widget.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.widget.banner.imgloader.GlideImageLoader;
import com.lornelia.widget.banner.listener.OnBannerClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows images from URLs one after another, each for the delay time, with its title across the
 * bottom. start() shows the first image; titles may be set after it.
 */
public class Banner extends FrameLayout {

    private ImageView imgBanner;
    private TextView tvTitle;

    private boolean bAutoPlay = true;
    private int nDelayTime = 2000;
    private GlideImageLoader imageLoader;
    private OnBannerClickListener listener;
    private List<String> listImages = new ArrayList<String>();
    private List<String> listTitles = new ArrayList<String>();
    private int nCurrent = 0;

    /**
     * Bound to the main looper, so the timer's steps touch the views on the UI thread whichever
     * thread built the banner.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable nextImage = new Runnable() {

        @Override
        public void run() {
            // Wraps past the last image: with 3 images, nCurrent goes 2 -> 0.
            nCurrent = (nCurrent + 1) % listImages.size();
            showCurrent();
            // Reposts itself, so the cycle goes on until removeCallbacks in start() or
            // onDetachedFromWindow.
            handler.postDelayed(this, nDelayTime);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imgBanner = new ImageView(context);
        imgBanner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgBanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports the index shown at the moment of the click, and does nothing while there
                // are no images.
                if (listener != null && !listImages.isEmpty()) {
                    listener.OnBannerClick(nCurrent);
                }
            }
        });
        addView(imgBanner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 8 dp in pixels; at density 2.0 this gives 16 px top and bottom and 32 px left and right.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.WHITE);
        // Semi-transparent black (alpha 0x99) behind white text keeps the title readable over any
        // image.
        tvTitle.setBackgroundColor(0x99000000);
        tvTitle.setPadding(pad * 2, pad, pad * 2, pad);
        tvTitle.setSingleLine(true);
        tvTitle.setVisibility(View.GONE);
        addView(tvTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    public void isAutoPlay(boolean bAutoPlay) {
        this.bAutoPlay = bAutoPlay;
    }

    public void setImageLoader(GlideImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setDelayTime(int nDelayTime) {
        this.nDelayTime = nDelayTime;
    }

    /** Images switch without animation (see Transformer). */
    public void setBannerAnimation(Transformer transformer) {
    }

    /** There is one style: the image with its title across the bottom. */
    public void setBannerStyle(int nStyle) {
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        this.listener = listener;
    }

    public void setImages(List<String> listImages) {
        // Stores the list itself; nCurrent and the shown image stay as they are until start() is
        // called.
        this.listImages = listImages;
    }

    public void setBannerTitles(List<String> listTitles) {
        this.listTitles = listTitles;
        // Updates the visible title at once for the current index.
        showTitle();
    }

    /** Shows the first image and, with auto play and more than one image, starts the timer. */
    public void start() {
        // Clearing any pending step first keeps repeated start() calls from running two timers.
        handler.removeCallbacks(nextImage);
        nCurrent = 0;
        if (listImages.isEmpty()) {
            return;
        }
        showCurrent();
        if (bAutoPlay && listImages.size() > 1) {
            handler.postDelayed(nextImage, nDelayTime);
        }
    }

    private void showCurrent() {
        if (imageLoader != null) {
            imageLoader.displayImage(getContext(), listImages.get(nCurrent), imgBanner);
        }
        showTitle();
    }

    private void showTitle() {
        // With fewer titles than images, the images past the last title show with the title bar
        // hidden.
        if (nCurrent < listTitles.size()) {
            tvTitle.setText(listTitles.get(nCurrent));
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the self-reposting step so it stops running, and stops holding this view, once
        // the view leaves the window.
        handler.removeCallbacks(nextImage);
        super.onDetachedFromWindow();
    }
}

package com.lornelia.widget.banner.listener;

/**
 * Told which image of a Banner was clicked.
 */
public interface OnBannerClickListener {

    /** position: the index of the image in the list given to setImages. */
    void OnBannerClick(int position);
}

package com.lornelia.widget.banner;

/**
 * The ways a Banner may switch images. Banner switches them without animation: support-v4 r7's
 * ViewPager has no page transformer.
 */
public class Transformer {

    public static final Transformer Stack = new Transformer();
}

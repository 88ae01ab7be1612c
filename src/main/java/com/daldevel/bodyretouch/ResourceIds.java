package com.daldevel.bodyretouch;

/**
 * Resource arrays read by index: each hands on the one aapt generates in R.
 */
public final class ResourceIds {

    public static final class Styleable {
        /** 0 hideLine, 1 labelInline, 2 rightToLeft, 3 selectedColor, 4 unselectedColor. */
        public static final int[] CustomSeekButton = R.styleable.CustomSeekButton;
    }
}

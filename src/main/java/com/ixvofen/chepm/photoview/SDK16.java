/*
 * Wraps View.postOnAnimation, an API 16 call, so callers can run a Runnable on the next animation
 * frame.
 */
package com.ixvofen.chepm.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * support API level 16 of SDK
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {

    public static void postOnAnimation(View view, Runnable r) {
        // JELLY_BEAN
        view.postOnAnimation(r);
    }
}

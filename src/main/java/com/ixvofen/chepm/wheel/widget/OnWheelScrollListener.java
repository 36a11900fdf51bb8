package com.ixvofen.chepm.wheel.widget;

/**
 * Wheel scrolled listener interface.
 * <p> 滚轮拖拽和转动的监听接口，作为回调接口完成监听
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}

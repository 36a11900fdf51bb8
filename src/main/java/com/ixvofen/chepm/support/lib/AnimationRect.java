/*
 * Holds an ImageView's on-screen bounds so they can be sent in an Intent as a Parcelable.
 * buildFromImageView reads the view's screen position and size, and writeToParcel and CREATOR
 * write and read the single Rect in the same order.
 */
package com.ixvofen.chepm.support.lib;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

/**
 * 图片在屏幕上的位置，随Intent传给图库界面，用于从缩略图位置放大进入、缩小退出。
 */
public class AnimationRect implements Parcelable {

	/** ImageView 在屏幕上的矩形 */
	public Rect imageViewEntireRect;

	public static AnimationRect buildFromImageView(Context context, ImageView imageView) {
		AnimationRect rect = new AnimationRect();
		int[] location = new int[2];
		// These are absolute screen coordinates, status bar included, not positions relative to
		// the window or parent.
		imageView.getLocationOnScreen(location);
		rect.imageViewEntireRect = new Rect(location[0], location[1], location[0] + imageView.getWidth(),
				location[1] + imageView.getHeight());
		return rect;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(imageViewEntireRect, flags);
	}

	public static final Parcelable.Creator<AnimationRect> CREATOR = new Parcelable.Creator<AnimationRect>() {
		@Override
		public AnimationRect createFromParcel(Parcel in) {
			AnimationRect rect = new AnimationRect();
			// Rect's class loader is needed to unparcel it; a null Rect written by writeParcelable
			// reads back as null.
			rect.imageViewEntireRect = in.readParcelable(Rect.class.getClassLoader());
			return rect;
		}

		@Override
		public AnimationRect[] newArray(int size) {
			return new AnimationRect[size];
		}
	};
}

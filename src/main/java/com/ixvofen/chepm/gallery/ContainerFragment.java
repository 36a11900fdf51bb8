/*
 * Shows one gallery image in a zoomable PhotoView inside a wrapper FrameLayout, with its settings
 * passed through fragment arguments by newInstance and read back in onCreateView. The image is
 * loaded through ImageLoader, and a successful load sets loaded and, when the enter animation
 * applies, schedules it for the next pre-draw. The host must be a GalleryAnimationActivity, which
 * supplies the background animators. The host should call animationExit only when
 * canAnimateCloseActivity is true, because the exit reads rect and the view's measured size.
 */
package com.ixvofen.chepm.gallery;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ixvofen.chepm.photoview.PhotoView;
import com.ixvofen.chepm.support.lib.AnimationRect;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 图库的一页：显示一张可缩放的图片(evidence 是图片服务器的 key 或 http 地址)。
 * 第一次打开的那页如果有缩略图位置，图片从缩略图处放大进入，同时背景渐黑；
 * 退出时缩回缩略图处。没有位置(rect 为 null)时直接显示黑背景，按普通方式退出。
 */
public class ContainerFragment extends Fragment {

	/**
	 * Milliseconds shared by the image and background animators so both finish together.
	 */
	private static final int ANIMATION_DURATION = 300;

	private PhotoView photoView;
	private AnimationRect rect;
	/**
	 * Set only on a successful load; a failed or pending load blocks the animated exit.
	 */
	private boolean loaded;

	/**
	 * The bundle keys here must match those read in onCreateView; note that animateIn is stored
	 * under "animationIn".
	 */
	public static ContainerFragment newInstance(String evidence, AnimationRect rect, boolean animateIn,
			boolean firstOpenPage) {
		ContainerFragment fragment = new ContainerFragment();
		Bundle bundle = new Bundle();
		bundle.putString("evidence", evidence);
		bundle.putParcelable("rect", rect);
		bundle.putBoolean("animationIn", animateIn);
		bundle.putBoolean("firstOpenPage", firstOpenPage);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		photoView = new PhotoView(getActivity());
		rect = getArguments().getParcelable("rect");
		String evidence = getArguments().getString("evidence");
		// No enter animation after state restore or without a rect, so a recreated page appears
		// directly.
		final boolean animateIn = getArguments().getBoolean("animationIn") && savedInstanceState == null
				&& rect != null;
		final boolean firstOpenPage = getArguments().getBoolean("firstOpenPage");
		// Any other host type makes this cast throw ClassCastException.
		final GalleryAnimationActivity activity = (GalleryAnimationActivity) getActivity();
		// When the first page will not animate, nothing else would darken the background, so it is
		// shown now.
		if (firstOpenPage && !animateIn) {
			activity.showBackgroundImmediately();
		}
		// Values starting with "http" are used as they are; any other value is treated as a key
		// and placed into the fixed image URL. A null evidence throws NullPointerException here.
		String uri = evidence.startsWith("http") ? evidence
				: "http://service.example/picsrv/show.php?key=" + evidence + "&w=1000&h=1000&p=wh";
		ImageLoader.getInstance().displayImage(uri, photoView, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loaded = true;
				if (animateIn) {
					runEnterAnimation(activity);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// The enter animation will never run after a failure, so the background is shown
				// at once.
				if (animateIn) {
					activity.showBackgroundImmediately();
				}
			}
		});
		// 页面根布局另用一层：翻页效果会改根布局的缩放和位移
		FrameLayout page = new FrameLayout(getActivity());
		page.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return page;
	}

	/** 从缩略图的位置放大到全屏，同时背景渐黑 */
	private void runEnterAnimation(final GalleryAnimationActivity activity) {
		// Waiting for pre-draw ensures the view has its size and screen position; the listener
		// removes itself so the setup runs once.
		photoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				photoView.getViewTreeObserver().removeOnPreDrawListener(this);
				// Placing the image over the thumbnail before the first frame avoids a flash of
				// the full-size image before it shrinks.
				moveToRect();
				photoView.animate().scaleX(1).scaleY(1).translationX(0).translationY(0)
						.setDuration(ANIMATION_DURATION);
				ObjectAnimator bgAnim = activity.showBackgroundAnimate();
				bgAnim.setDuration(ANIMATION_DURATION);
				bgAnim.start();
				return true;
			}
		});
		// Forces a draw pass so the pre-draw listener fires even when nothing else requests one.
		photoView.invalidate();
	}

	/** 让整张图片刚好盖住缩略图的位置 */
	private void moveToRect() {
		// Example: thumbnail 200x150 at (40, 300), view 1080x1920 at (0, 0) gives scale 0.185 by
		// 0.078 and translation (40, 300); pivot 0,0 keeps the top-left corner fixed so the
		// translation alone positions it.
		Rect target = rect.imageViewEntireRect;
		int[] location = new int[2];
		photoView.getLocationOnScreen(location);
		photoView.setPivotX(0);
		photoView.setPivotY(0);
		photoView.setScaleX((float) target.width() / photoView.getWidth());
		photoView.setScaleY((float) target.height() / photoView.getHeight());
		photoView.setTranslationX(target.left - location[0]);
		photoView.setTranslationY(target.top - location[1]);
	}

	/** 图片已显示且知道缩略图位置时，才能缩回去退出 */
	public boolean canAnimateCloseActivity() {
		return rect != null && loaded;
	}

	/** 缩回缩略图的位置，同时播放背景动画(它结束时关闭界面) */
	public void animationExit(ObjectAnimator backgroundAnimator) {
		// Needs a non-null rect and a measured view; rect is null when the page had no thumbnail
		// position.
		Rect target = rect.imageViewEntireRect;
		int[] location = new int[2];
		photoView.getLocationOnScreen(location);
		photoView.setPivotX(0);
		photoView.setPivotY(0);
		// getLocationOnScreen already includes the current translation, so adding it back measures
		// from the untranslated position; with location 10 and translation 10 the target becomes
		// target.left.
		photoView.animate().scaleX((float) target.width() / photoView.getWidth())
				.scaleY((float) target.height() / photoView.getHeight())
				.translationX(target.left - location[0] + photoView.getTranslationX())
				.translationY(target.top - location[1] + photoView.getTranslationY())
				.setDuration(ANIMATION_DURATION);
		// Matching the duration keeps the image and background ending at the same moment.
		backgroundAnimator.setDuration(ANIMATION_DURATION);
		backgroundAnimator.start();
	}
}

/*
 * Shows a full-screen, swipeable gallery of images whose entries come from newIntent along with
 * one AnimationRect per image and a start position. Each page is a ContainerFragment built by the
 * pager adapter, and only the start page, on its first creation, is asked to animate in.
 * fragmentMap tracks those fragments by position so that onBackPressed can ask the current one to
 * animate out. That exit runs together with a black background fading to clear, and the activity
 * finishes when the fade ends. The background is the app's content view, made black either by
 * showBackgroundAnimate or, after recreation, at once.
 */
package com.ixvofen.chepm.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppContext;
import com.ixvofen.chepm.support.gallery.ZoomOutPageTransformer;
import com.ixvofen.chepm.support.lib.AnimationRect;
import com.ixvofen.chepm.utils.AnimationUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class GalleryAnimationActivity extends FragmentActivity {

	private ViewPager mViewPager;
	// Static, so the adapter reads it directly; each onCreate overwrites it with the new intent's
	// array.
	private static String[] evidences;
	private static Context context;
	private static ImageLoader imageLoader;
	// Keyed by page position and filled from both getItem and setPrimaryItem, so onBackPressed can
	// find the fragment on screen.
	private HashMap<Integer, ContainerFragment> fragmentMap = new HashMap<Integer, ContainerFragment>();
	private View background;
	private int initPosition;
	// The drawable whose alpha is animated; it is replaced each time a fade starts.
	private ColorDrawable backgroundColor;
	// Must hold an entry for every index of evidences, because getItem calls
	// rectList.get(position).
	private ArrayList<AnimationRect> rectList;
	private LayoutInflater inflater;
	// The extra keys set here are the ones onCreate reads back.
	public static Intent newIntent(String[] evidences,ArrayList<AnimationRect> rectList, int initPosition) {

		Intent intent = new Intent(AppContext.getInstance(), GalleryAnimationActivity.class);
		intent.putExtra("evidences", evidences);
		intent.putExtra("rect", rectList);
		intent.putExtra("position", initPosition);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.galleryactivity_animation_layout);

		mViewPager = (ViewPager) findViewById(R.id.pager);

		imageLoader = ImageLoader.getInstance();

		evidences = getIntent().getStringArrayExtra("evidences");
		initPosition = getIntent().getIntExtra("position", 0);
		rectList = getIntent().getParcelableArrayListExtra("rect");

		
		mViewPager.setAdapter(new SamplePagerAdapter(getSupportFragmentManager()));
		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// On every scroll state change, each pager child's layer type is reset to NONE,
				// dropping any hardware layer used while it moved.
				int childCount = mViewPager.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View child = mViewPager.getChildAt(i);
					if (child.getLayerType() != View.LAYER_TYPE_NONE) {
						child.setLayerType(View.LAYER_TYPE_NONE, null);
					}
				}

			}

		};
		mViewPager.setOnPageChangeListener(pageChangeListener);
		// Reads the same extra as initPosition, so the pager opens on the page that is allowed to
		// animate in.
		int position = getIntent().getIntExtra("position", 0);
		mViewPager.setCurrentItem(position);

		// Keeps one page on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(1);

		mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		

		// The fade is applied to the app's content view rather than to the pager.
		background = AnimationUtils.getAppContentView(this);

		if (savedInstanceState != null) {
			// After recreation there is no enter animation, so the background is made black
			// directly.
			showBackgroundImmediately();
		}
	}

	// Returns the animator without starting it; alpha runs 0 to 255, and the update listener sets
	// the drawable again on each frame so the view redraws with the new alpha.
	public ObjectAnimator showBackgroundAnimate() {
		// 背景逐渐变黑
		backgroundColor = new ColorDrawable(Color.BLACK);
		background.setBackground(backgroundColor);
		ObjectAnimator bgAnim = ObjectAnimator.ofInt(backgroundColor, "alpha", 0, 255);
		bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@SuppressLint("NewApi")
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				background.setBackground(backgroundColor);
			}
		});
		return bgAnim;

	}

	@SuppressLint("NewApi")
	public void showBackgroundImmediately() {
		// 直接显示黑色的背景
		if (background.getBackground() == null) {
			backgroundColor = new ColorDrawable(Color.BLACK);
			background.setBackground(backgroundColor);
		}

	}

	@Override
	public void onBackPressed() {
		// May be null if the current page was never registered, in which case a normal back press
		// happens.
		ContainerFragment fragment = fragmentMap.get(mViewPager.getCurrentItem());
		if (fragment != null && fragment.canAnimateCloseActivity()) {
			// 当ContainerFragment的
			// 图片可见的时候
			backgroundColor = new ColorDrawable(Color.BLACK);
			// With a single value the animator starts from the drawable's current alpha, 255 for a
			// new black drawable, and ends at 0.
			ObjectAnimator bgAnim = ObjectAnimator.ofInt(backgroundColor, "alpha", 0);
			bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					background.setBackground(backgroundColor);
				}
			});
			bgAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// Finishing sits in the end listener, so the activity closes only after the
					// fade animator ends.
					GalleryAnimationActivity.super.finish();
					GalleryAnimationActivity.this.overridePendingTransition(-1, -1);
				}
			});

			// The fade is handed to the fragment's exit animation instead of being started here.
			fragment.animationExit(bgAnim);

		} else {
			super.onBackPressed();
		}
	}

	private class SamplePagerAdapter extends FragmentPagerAdapter {

		public SamplePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// One page per entry of evidences.
			return evidences.length;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Records the fragment actually shown, which also covers fragments that
			// FragmentPagerAdapter restores by tag without calling getItem.
			super.setPrimaryItem(container, position, object);
			if(object instanceof Fragment){
				fragmentMap.put(position, (ContainerFragment) object);
			}
		}

		@Override
		public Fragment getItem(int position) {
			ContainerFragment fragment = fragmentMap.get(position);
			if (fragment == null) {
				// Example: with initPosition 2, the first getItem(2) gets animateIn true; any
				// later creation gets false because alreadyAnimateIn is set. The fourth argument
				// is true whenever the position equals initPosition.
				boolean animateIn = initPosition == position && !alreadyAnimateIn;
				fragment = ContainerFragment.newInstance(evidences[position],
						rectList.get(position), animateIn, 
						initPosition == position?true:false);
				alreadyAnimateIn = true;
				fragmentMap.put(position, fragment);
			}
			return fragment;
		}

	}

	// Instance field, so each new activity instance allows one enter animation again.
	private boolean alreadyAnimateIn = false;
}

/*
 * Full-screen image pager, started through newIntent, which packs an entry array, a list of
 * AnimationRect values and a start index into the intent. onCreate reads those extras back, gives
 * the HackyViewPager a black background, and hands the entries to ViewPagerOperateAdapter together
 * with the pager itself, then jumps to the start index. showBackgroundAnimate and
 * showBackgroundImmediately both paint a black ColorDrawable on the background view, either fading
 * it in or setting it at once. The inner SamplePagerAdapter builds each page as a single PhotoView
 * that closes the activity when tapped.
 */
package com.ixvofen.chepm;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvofen.chepm.adapter.ViewPagerOperateAdapter;
import com.ixvofen.chepm.app.AppContext;
import com.ixvofen.chepm.gallery.ContainerFragment;
import com.ixvofen.chepm.photoview.PhotoView;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.support.gallery.ZoomOutPageTransformer;
import com.ixvofen.chepm.support.lib.AnimationRect;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.view.HackyViewPager;
import com.ixvofen.chepm.view.PowerImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewPagerActivity extends FragmentActivity {

	/**
	 * Start index from the "position" extra, defaulting to 0.
	 */
	private int initPosition;
	/**
	 * Maps a page index to its fragment; the annotation silences the lint hint to use a
	 * SparseArray for Integer keys.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ContainerFragment> fragmentMap = new HashMap<Integer, ContainerFragment>();
	/**
	 * Rectangles passed in through newIntent; this is null when the intent carried no "rect"
	 * extra.
	 */
	private ArrayList<AnimationRect> rectList;

	private ViewPager mViewPager;
	private LayoutInflater inflater;
	private static ImageLoader imageLoader;
	private static String[] evidences;
	private static Context context;
	private ColorDrawable backgroundColor;
	private View background;

	private boolean alreadyAnimateIn = false;

	/**
	 * Keys here ("data", "rect", "position") must match the getters in onCreate; rects travel
	 * as a parcelable list.
	 */
	public static Intent newIntent(String[] evidences, ArrayList<AnimationRect> rects, int position) {
		// Built with the application instance from AppContext, so a caller needs no Activity to
		// create the intent.
		Intent intent = new Intent(AppContext.getInstance(), ViewPagerActivity.class);
		intent.putExtra("data", evidences);
		intent.putExtra("rect", rects);
		intent.putExtra("position", position);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 默认黑色背景
		mViewPager = new HackyViewPager(this);
		mViewPager.setBackgroundResource(R.color.black_true);
		// The pager is the whole content view, so no layout file is inflated.
		setContentView(mViewPager);
		inflater = LayoutInflater.from(getApplicationContext());
		imageLoader = ImageLoader.getInstance();

		evidences = this.getIntent().getStringArrayExtra("data");
		initPosition = this.getIntent().getIntExtra("position", 0);
		// Read with the same "rect" key that newIntent writes.
		rectList = this.getIntent().getParcelableArrayListExtra("rect");

		// ViewPagerOperateAdapter receives the pager along with the entries and the application
		// context, and it supplies the pages shown here.
		ViewPagerOperateAdapter adapter = new ViewPagerOperateAdapter(getApplicationContext(), evidences, mViewPager);
		mViewPager.setAdapter(adapter);

		// Reads the same extra as initPosition again; both default to 0 when the extra is absent.
		int position = this.getIntent().getIntExtra("position", 0);
		// Set after setAdapter so the index is checked against the adapter's count.
		mViewPager.setCurrentItem(position);
		mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		// Tells the pager to refresh its pages from the adapter's current data.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the black background fade-in animator
	 * 
	 * @return ObjectAnimator
	 */
	@SuppressLint("NewApi")
	public ObjectAnimator showBackgroundAnimate() {
		// Uses an opaque black drawable whose alpha the animator then drives from 0 to 0xFF (255),
		// fading the black in.
		backgroundColor = new ColorDrawable(0xFF000000);
		// background is dereferenced directly here, so it must refer to a view before this method
		// runs.
		background.setBackground(backgroundColor);
		ObjectAnimator bgAnim = ObjectAnimator.ofInt(backgroundColor, "alpha", 0, 0xFF);
		// Setting the same drawable again on each frame makes the view redraw with the alpha the
		// animator just set.
		bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				background.setBackground(backgroundColor);
			}
		});

		// The animator is returned without being started; the caller sets its duration and starts
		// it.
		return bgAnim;
	}

	/**
	 * show immediately without animate
	 */
	@SuppressLint("NewApi")
	public void showBackgroundImmediately() {
		// A drawable is installed only when the view has none, so a background already set, for
		// example by showBackgroundAnimate, keeps its current alpha.
		if (background.getBackground() == null) {
			backgroundColor = new ColorDrawable(0xFF000000);
			background.setBackground(backgroundColor);
		}
	}

	/**
	 * Page count equals evidences.length, and each page is a bare PhotoView that also serves as
	 * its own key object.
	 */
	private class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return evidences.length;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			// Tapping any page finishes the activity and returns to the caller.
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Entries without "http" are server keys, and the built URI is logged before loading;
			// unlike ViewPagerAcivityNew, this request adds no width or height parameters.
			if (!evidences[position].startsWith("http")) {
				BitmapDrawable draw = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher);
				Bitmap loadingBitmap = draw.getBitmap();
				photoView.setImageBitmap(loadingBitmap);
				final String uri = "http://picserver.example/picsrv/show.php?key=" + evidences[position];
				AppLogger.i("uri:" + uri);
				imageLoader.displayImage(uri, photoView);

				ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View loadedImage, Bitmap loadedBitmap) {
						// Same Movie check as in ViewPagerAcivityNew. When decoding succeeds, a
						// new PowerImageView receives the bitmap, while the PhotoView remains the
						// page's view.
						InputStream is = ImageUtils.Bitmap2IS(loadedBitmap);
						Movie movie = Movie.decodeStream(is);
						if (movie != null) {
							PowerImageView image = new PowerImageView(context);
							image.setImageBitmap(loadedBitmap);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				};
				imageLoader.loadImage(uri, imageLoadingListener);
			} else {
				imageLoader.displayImage(evidences[position], photoView);
			}
			// The PhotoView itself is added at full size and returned as the page key.
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}

/*
 * Shows a full-screen, swipeable gallery of images, starting at the index passed in the "position"
 * extra. The entries come from the "data" string-array extra, and each one is either a full URL or
 * a key for the picture server. onCreate fills the static fields evidences, imageLoader and
 * context before it attaches the adapter, because the inner adapter reads those fields whenever it
 * builds a page. Each page inflates a layout that holds both a PhotoView and a PowerImageView.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvofen.chepm.photoview.PhotoView;
import com.ixvofen.chepm.support.gallery.ZoomOutPageTransformer;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.view.HackyViewPager;
import com.ixvofen.chepm.view.PowerImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.InputStream;

public class ViewPagerAcivityNew extends Activity {
	/**
	 * Image entries from the intent, shared with the inner adapter; every onCreate of this
	 * activity overwrites this static array.
	 */
	private static String[] evidences;
	private static ImageLoader imageLoader;
	private LayoutInflater inflater;
	/**
	 * Application context, which the adapter uses to load the placeholder drawable.
	 */
	private static Context context;

	private ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The HackyViewPager is the whole content view, so no layout file is inflated for the
		// activity.
		mViewPager = new HackyViewPager(this);
		setContentView(mViewPager);
		context = getApplicationContext();
		inflater = LayoutInflater.from(getApplicationContext());
		imageLoader = ImageLoader.getInstance();
		// If the intent has no "data" extra, this is null, and getCount throws
		// NullPointerException once the pager asks the adapter for its size.
		evidences = this.getIntent().getStringArrayExtra("data");
		// The listener forwards onPageSelected to the superclass and ignores scroll-state changes,
		// so it behaves like the default listener.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		int position = this.getIntent().getIntExtra("position", 0);
		// Keeps one page alive on each side of the current page, so at most three pages exist at
		// once.
		mViewPager.setOffscreenPageLimit(1);
		// Passing true makes the pager draw pages from last to first for the transformer.
		mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		mViewPager.setAdapter(new SamplePagerAdapter());
		// Called after setAdapter so the index is checked against the adapter's count; with five
		// entries, position 3 opens the fourth image.
		mViewPager.setCurrentItem(position);
	}

	/**
	 * The page count equals evidences.length, and each page's key object is the inflated view
	 * itself.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return evidences.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent; the container supplies full-size layout parameters when
			// the view is added below.
			View view = inflater.inflate(R.layout.gallery_timeline, null);
			final PhotoView photoView = (PhotoView) view.findViewById(R.id.photoview);
			final PowerImageView imageView = (PowerImageView) view.findViewById(R.id.power_imageview);
			// An entry that does not start with "http" is treated as a server key and built into a
			// request URI that asks for a 1000 by 1000 image.
			if (!evidences[position].startsWith("http")) {
				// The launcher icon is shown as a placeholder until the loader replaces it.
				BitmapDrawable draw = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher);
				Bitmap loadingBitmap = draw.getBitmap();
				photoView.setImageBitmap(loadingBitmap);
				final String uri = "http://picserver.example/picsrv/show.php?key=" + evidences[position]
						+ "&w=1000&h=1000&p=wh";
				// displayImage fills the PhotoView; the separate loadImage call below fetches the
				// same URI so its bitmap can be checked as a Movie.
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
						// The bitmap is turned back into a stream for Movie.decodeStream. A
						// non-null Movie swaps the page to the PowerImageView and hides the
						// PhotoView.
						InputStream is = ImageUtils.Bitmap2IS(loadedBitmap);
						Movie movie = Movie.decodeStream(is);
						if (movie != null) {
							imageView.setImageBitmap(loadedBitmap);
							photoView.setVisibility(View.GONE);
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
			// Pages are added at full width and height; the same view is returned so destroyItem
			// can remove it later.
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// An identity check is enough because instantiateItem returns the page view itself.
			return view == object;
		}

	}
}

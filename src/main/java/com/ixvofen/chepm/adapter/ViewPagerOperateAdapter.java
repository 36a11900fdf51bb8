/*
 * Shows one inflated page per entry of the evidences array in a ViewPager and picks how to load
 * each page's image by the entry's prefix. Entries starting with "http" go to the shared Universal
 * Image Loader, cached in memory and on disk and faded in on first display. Any other entry is
 * appended as a key to a fixed picture-service address, downloaded as raw bytes with
 * AsyncHttpClient and decoded as a GIF into the page's ClipImageView. Pages are matched by their
 * root view. getCount reads evidences, which OnDeleteClick replaces wholesale before calling
 * notifyDataSetChanged so the pager re-reads the count.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.photoview.PhotoView;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.support.lib.ClipImageView;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.NumberProgressBar;
import com.ixvofen.chepm.view.PowerImageView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

import pl.droidsonroids.gif.GifDrawable;

/**
 * @ClassName: ViewPagerOperateAdapter
 * @Description: 加载网络图片的图片轮播
 */
@Deprecated
public class ViewPagerOperateAdapter extends PagerAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Backing data for the pages: its length is the page count, and entry i feeds page i.
	 */
	private String[] evidences;
	private ImageLoader imageLoader;
	/**
	 * Built once in initImageLoadOption and shared by every http page.
	 */
	private DisplayImageOptions options;
	/**
	 * One listener for all pages; its record of shown URIs is static, so it spans adapter
	 * instances.
	 */
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private List<View> views;
	private ViewPager mViewPager;
	private NumberProgressBar numberbar;
	/**
	 * The only message code the handler below reacts to.
	 */
	private static final int DISMISS_PROGRESSDIALOG = 1;
	/**
	 * Reassigned on each instantiateItem, so it holds the bar of the most recently built page, not
	 * of any given position.
	 */
	private ProgressBar progressBar;
	/**
	 * The array is kept by reference, not copied; the ViewPager is kept only so OnDeleteClick can
	 * scroll back to the first page after a removal.
	 */
	public ViewPagerOperateAdapter(Context context, String[] evidencesArray,ViewPager viewPager) {
		this.context = context;
		this.evidences = evidencesArray;
		this.mViewPager = viewPager;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		initImageLoadOption();
		views = new ArrayList<View>();
		
	}

	private void initImageLoadOption() {

		// An empty URI or a failed load shows the launcher icon, and results go to memory and disk
		// cache, so revisiting a page does not download again.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisk(true)
				.build();
	}

	@Override
	public int getCount() {
		return evidences.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without a parent; container.addView below attaches it before it is returned, as
		// the pager expects.
		View view = inflater.inflate(R.layout.viewpager_delete_page, null);
		numberbar = (NumberProgressBar)view.findViewById(R.id.numberbar);
		TextView tv_delete= (TextView)view.findViewById(R.id.tv_delete);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		PhotoView photoView = (PhotoView) view.findViewById(R.id.photoView);
		final PowerImageView gifView = (PowerImageView) view.findViewById(R.id.gifView);
		final ClipImageView clipView = (ClipImageView)view.findViewById(R.id.cover);
	
		if(!(evidences[position].startsWith("http"))){
			progressBar.setVisibility(View.GONE);
			final String URI = "http://picsrv.example/picsrv/show.php?key="
					+ evidences[position];
			AppLogger.i("URI:"+URI);			
			 // A new client per page; the callback runs after the download completes, so clipView
			 // gets its image after this method has returned.
			 AsyncHttpClient client = new AsyncHttpClient();  
			 client.get(URI, new AsyncHttpResponseHandler() {  
		            @Override  
		            public void onSuccess(int statusCode, Header[] headers,  
		                    byte[] binaryData) {
		            	try { 
		            		// Bytes that are not a valid GIF throw IOException, which is only
		            		// printed, leaving clipView without an image.
		            		GifDrawable gifFromBytes = new GifDrawable(binaryData);
		    				clipView.setImageDrawable(gifFromBytes);
						} catch (IOException e) {
							e.printStackTrace();
						}
		                super.onSuccess(statusCode, headers, binaryData);  
		            }  
		        });  
		    
			 
		}else{
			progressBar.setVisibility(View.GONE);
			System.out.println("---直接显示图片----------");
			// Loads into clipView, not photoView; the listener fades the image in the first time
			// this URI completes.
			imageLoader.displayImage(evidences[position], clipView, options, animateFirstListener);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; no page view is kept for reuse.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page's root view itself.
		return view == object;
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so URIs recorded here persist across adapters; this code only adds to it and
		 * never removes entries.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains on a linked list is a linear scan, so each check costs more as more
				// distinct URIs are shown.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// A 500 ms fade, applied once per URI; a null bitmap skips both the fade and
					// the record.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
			super.onLoadingComplete(imageUri, view, loadedImage);
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Hides whichever bar the progressBar field holds when the message arrives.
			switch (msg.what) {
			case DISMISS_PROGRESSDIALOG:
				progressBar.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Removes one entry from evidences when clicked, using the container and position captured at
	 * construction.
	 */
	private class OnDeleteClick implements View.OnClickListener {
		View view;
		int position;
		ViewGroup container;
		public OnDeleteClick(ViewGroup container, int position, View view) {
			this.view = view;
			this.position = position;
			this.container = container;
		}

		@Override
		public void onClick(View v) {
			UIHelper.ToastMessage(context, "position : " + position);
			// Builds a copy one shorter without index position: for length 3 and position 0 the
			// first copy moves nothing and the second moves indices 1 and 2 into slots 0 and 1;
			// for position 2 the second copy has length 0.
			String[] ary = new String[evidences.length - 1];
			System.arraycopy(evidences, 0, ary, 0, position); // 第1段数组
			System.arraycopy(evidences, position + 1, ary, position, ary.length
					- position); // 第2段数组
			for (int i = 0; i < ary.length; i++) {
			}
			evidences=ary;
			// destroyItem gets the clicked view v, not the stored page view; notifyDataSetChanged
			// then makes the pager read the shorter getCount.
			ViewPagerOperateAdapter.this.destroyItem(container, position, v);
			ViewPagerOperateAdapter.this.notifyDataSetChanged();
			// Scrolls smoothly to the first page after every removal, whatever page was showing.
			mViewPager.setCurrentItem(0, true);
		}
		
	}
}

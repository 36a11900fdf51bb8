package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.photoview.PhotoView;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.NumberProgressBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ViewPagerOperateNativeAdapter
 * @Description: 加载本地图片
 */
public class ViewPagerOperateNativeAdapter extends PagerAdapter {
	private Context context;
	private LayoutInflater inflater;
	private String[] evidences;
	private ImageLoader imageLoader;
	private List<View> views;
	private ViewPager mViewPager;
	/**
	 * Reassigned on each instantiateItem; the loader callbacks read this field, so callbacks for
	 * any page act on the bar of the most recently built page.
	 */
	private NumberProgressBar numberbar;
	/**
	 * The array is stored by reference, and the ViewPager only serves the scroll back to the first
	 * page after a removal.
	 */
	public ViewPagerOperateNativeAdapter(Context context, String[] evidencesArray,ViewPager viewPager) {
		this.context = context;
		this.evidences = evidencesArray;
		this.mViewPager = viewPager;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		views = new ArrayList<View>();
	}

	@Override
	public int getCount() {
		return evidences.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without a parent and attached by container.addView before being returned.
		View view = inflater.inflate(R.layout.viewpager_delete_page, null);
		numberbar = (NumberProgressBar)view.findViewById(R.id.numberbar);
		numberbar.setVisibility(View.GONE);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		PhotoView photoView = (PhotoView) view.findViewById(R.id.photoView);
		// Passing null options makes the loader use its configured default display options.
		imageLoader.displayImage("file://" + evidences[position],
				photoView, null, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						numberbar.setVisibility(View.GONE);
						
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						numberbar.setVisibility(View.GONE);
						
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						numberbar.setVisibility(View.GONE);
						
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
						// current is passed as is and total is ignored, so how full the bar looks
						// depends on the bar's own maximum.
						numberbar.setProgress(current);
						
					}
				});//end imageLoader.displayImage
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; nothing is cached for reuse.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by the root view that instantiateItem returns.
		return view == object;
	}

	/**
	 * Removes the entry at the captured position from evidences when clicked.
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
			// The same removal as in ViewPagerOperateAdapter: length 4 and position 2 keep indices 0, 1 and 3. An empty
			// array throws, because the new size would be -1.
			String[] ary = new String[evidences.length - 1];
			System.arraycopy(evidences, 0, ary, 0, position); // 第1段数组
			System.arraycopy(evidences, position + 1, ary, position, ary.length
					- position); // 第2段数组
			for (int i = 0; i < ary.length; i++) {
			}
			evidences=ary;
			// The clicked view v is passed to destroyItem, then notifyDataSetChanged makes the
			// pager read the shorter count.
			ViewPagerOperateNativeAdapter.this.destroyItem(container, position, v);
			ViewPagerOperateNativeAdapter.this.notifyDataSetChanged();
			// Every removal returns the pager to the first page.
			mViewPager.setCurrentItem(0, true);
		}
		
	}


}

/*
 * Stand-in for the AMap search SDK (com.amap.api.services.poisearch): a search for places around a
 * point. The places are the addresses Android's Geocoder gives for the point (title: the feature
 * name or first address line; city: locality or admin area; point: the address's, or the
 * centre); the query's words and types are not matched. It answers on the main looper, with
 * rCode 0, or 1 when the Geocoder fails. Written from the app's callers.
 */
package com.amap.api.services.poisearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		private final String query;
		private final String ctgr;
		private final String city;
		private int pageSize = 20;
		private int pageNum;

		/** 搜索字符串，poi 类型，区域 */
		public Query(String query, String ctgr, String city) {
			this.query = query;
			this.ctgr = ctgr;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int radiusInMeters;

		public SearchBound(LatLonPoint center, int radiusInMeters) {
			this.center = center;
			this.radiusInMeters = radiusInMeters;
		}
	}

	private final Context context;
	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.context = context.getApplicationContext();
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LatLonPoint center = bound.center;
				List<PoiItem> pois = new ArrayList<PoiItem>();
				try {
					List<Address> list = new Geocoder(context, Locale.CHINA).getFromLocation(center.getLatitude(),
							center.getLongitude(), query.pageSize * (query.pageNum + 1));
					for (int i = query.pageSize * query.pageNum; list != null && i < list.size(); i++) {
						Address a = list.get(i);
						String title = a.getFeatureName() != null ? a.getFeatureName()
								: a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
						String city = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
						LatLonPoint point = a.hasLatitude() && a.hasLongitude()
								? new LatLonPoint(a.getLatitude(), a.getLongitude()) : center;
						pois.add(new PoiItem(title, city, point));
					}
				} catch (IOException e) {
					listener.onPoiSearched(null, 1);
					return;
				}
				listener.onPoiSearched(new PoiResult(query, pois), 0);
			}
		});
	}
}

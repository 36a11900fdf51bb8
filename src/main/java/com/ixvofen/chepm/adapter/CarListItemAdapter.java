/*
 * Binds Car records to car_list_item rows. Each row shows the plate number, a brand image, a
 * confirmation icon and counts. getItemViewType turns the unread violation and chepm counts,
 * together with the showViolation flag, into one of four type codes. All four codes use one
 * layout, so the code only decides whether the unread dot is visible. The brand bitmap comes from
 * StringUtils.getBrandBitmap via the ACache instance, and only when all three JSON strings are
 * non-empty. With the shorter constructor those strings keep their empty defaults, so brand lookup
 * is skipped.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class CarListItemAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<Car> carList;
	private ListView listView;
	private ACache mCache;
	private boolean showViolation;
	/**
	 * The empty defaults matter for the shorter constructor, which never assigns these strings;
	 * their zero length makes getView skip the brand bitmap lookup.
	 */
	private String modelMapJsonStr = "";
	private String brandJsonStr = "";
	private String modelListJsonStr = "";
	private String modelName = "";
	private Map<String, Integer> chepmMap;
	private Map<String, Integer> map;

	public CarListItemAdapter(Context context, List<Car> carList,
			ListView listView, boolean showViolation, String modelMapJsonStr,
			String brandJsonStr, String modelListJsonStr) {
		this.context = context;
		this.carList = carList;
		this.listView = listView;
		this.showViolation = showViolation;
		this.modelMapJsonStr = modelMapJsonStr;
		this.brandJsonStr = brandJsonStr;
		this.modelListJsonStr = modelListJsonStr;
		mCache = ACache.get(this.context);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Leaves mCache and listView null and the JSON strings empty. The brand branch in getView is
	 * then never entered, so the null cache is never passed on.
	 */
	public CarListItemAdapter(Context context, List<Car> carList, boolean showViolation) {
		this.context = context;
		this.carList = carList;
		this.showViolation = showViolation;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * ListView requires every value returned by getItemViewType to lie between 0 and
	 * getViewTypeCount() minus 1, so these four codes must stay within 0 to 3.
	 */
	private static final int TYPE_NEW_VIOLATION = 0;
	private static final int TYPE_NO_VIOLATION = 1;
	private static final int TYPE_NEW_CHEPM = 2;
	private static final int TYPE_NO_CHEPM = 3;

	@Override
	public int getItemViewType(int position) {
		Car car =  carList.get(position);
		int chepm_unread_cnt = car.getChepin_unread_count();
		int violation_unread_cnt = car.getViolation_unread_count();
		int type = TYPE_NO_CHEPM;
		if (showViolation) {
			if (violation_unread_cnt > 0) {
				type = TYPE_NEW_VIOLATION;
			} else if (chepm_unread_cnt <= 0) {
				type = TYPE_NO_VIOLATION;
			}else {
				type = TYPE_NEW_CHEPM;
			}
		}else {
			if (chepm_unread_cnt <= 0) {
				type = TYPE_NO_CHEPM;
			}else {
				type = TYPE_NEW_CHEPM;
			}
		}
		return type;
	}

	/**
	 * 由于有4种类型的数据，因此重写此方法是必须的。
	 * */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getCount() {
		return carList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Car car = carList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.car_list_item, null);
			viewHolder.car_no = (TextView) convertView.findViewById(R.id.car_no);
			viewHolder.brand = (TextView) convertView.findViewById(R.id.brand);
			viewHolder.violation = (TextView) convertView.findViewById(R.id.violation);
			viewHolder.violation_times = (TextView) convertView.findViewById(R.id.violation_times);
			viewHolder.complain_times = (TextView) convertView.findViewById(R.id.complain_times);
			viewHolder.iv_arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
			viewHolder.iv_brand = (ImageView) convertView.findViewById(R.id.iv_brand);
			viewHolder.iv_confirm = (ImageView) convertView.findViewById(R.id.iv_confirm);
			viewHolder.iv_dots = (ImageView) convertView.findViewById(R.id.iv_dots);
			viewHolder.tv_chepm_only = (TextView) convertView.findViewById(R.id.tv_chepm_only);
			viewHolder.ll_chepm_only = (LinearLayout) convertView.findViewById(R.id.ll_chepm_only);
			viewHolder.rl_chepm_and_violation = (RelativeLayout) convertView.findViewById(R.id.rl_chepm_and_violation);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.car_no.setText(car.getCar_no());
		int brandId = car.getBrand_id();
		int modelId = car.getModel_id();
		// The dot marks unread items of the kinds being shown. With showViolation off, a car with
		// 5 unread violations and 0 chepm is NO_CHEPM, so its dot stays hidden.
		if (showViolation) {
			if (getItemViewType(position) == TYPE_NEW_VIOLATION || getItemViewType(position) == TYPE_NEW_CHEPM) {
				viewHolder.iv_dots.setVisibility(View.VISIBLE);
			}else {
				viewHolder.iv_dots.setVisibility(View.GONE);
			}
		}else {
			if (getItemViewType(position) == TYPE_NEW_CHEPM) {
				viewHolder.iv_dots.setVisibility(View.VISIBLE);
			}else {
				viewHolder.iv_dots.setVisibility(View.GONE);
			}
		}
		// The switch has only a default branch, so every view type is bound by the same code.
		// Because the layout is also shared, a recycled row of any type carries a compatible
		// ViewHolder.
		switch (getItemViewType(position)) {
		default:
			// A zero brand or model id clears the image to a transparent drawable, so a recycled
			// row does not keep the previous car's logo.
			if (brandId == 0 || modelId == 0) {
				viewHolder.iv_brand.setImageResource(R.drawable.transparent);
			} else {
				if (modelListJsonStr != null&& modelListJsonStr.length() > 0) {
					if (brandJsonStr != null && brandJsonStr.length() > 0) {
						if (modelMapJsonStr != null&& modelMapJsonStr.length() > 0) {
							// When getBrandBitmap returns null, iv_brand is not set at this point.
							Bitmap bt = StringUtils.getBrandBitmap(context, mCache, brandId, modelId, modelListJsonStr, brandJsonStr, modelMapJsonStr);
							if (bt != null) {
								viewHolder.iv_brand.setImageBitmap(bt);
							}
						}
					}
				}
			}

			// Only one of the two count areas is visible: the combined chepm-and-violation block
			// when violations are shown, otherwise the chepm-only block.
			if (showViolation) {
				viewHolder.rl_chepm_and_violation.setVisibility(View.VISIBLE);
				viewHolder.ll_chepm_only.setVisibility(View.GONE);
				viewHolder.violation.setVisibility(View.VISIBLE);
				viewHolder.violation_times.setVisibility(View.VISIBLE);
			}else{
				viewHolder.rl_chepm_and_violation.setVisibility(View.GONE);
				viewHolder.ll_chepm_only.setVisibility(View.VISIBLE);
			}
			String status2 = car.getStatus();
			// Only the exact status "C" gets the confirmed icon; null and every other value get
			// the unconfirmed icon.
			if (status2 != null && status2.equals("C")) {
				viewHolder.iv_confirm.setImageResource(R.drawable.car_confirm);
			} else {
				viewHolder.iv_confirm.setImageResource(R.drawable.car_unconfirm);
			}
			// A count of -1 is displayed as "0" and other values are shown unchanged, so 4 shows
			// "4". The same rule applies to both chepm count views below.
			viewHolder.violation_times.setText(car
					.getViolation_total_count() == -1 ? "0" : "" + car.getViolation_total_count());
			viewHolder.complain_times
			.setText(car.getChepin_count() == -1 ? "0" : ""
					+ car.getChepin_count());
			viewHolder.tv_chepm_only.setText(car.getChepin_count() == -1 ? "0" : ""+ car.getChepin_count());
			return convertView;
		}
	}

	/**
	 * Holds every view looked up at inflation. Only fields assigned in getView are non-null.
	 */
	private class ViewHolder {
		private TextView car_no;
		private TextView brand;
		private TextView violation;
		private TextView violation_times;
		private TextView complain_times;
		private ImageView iv_arrow;
		private ImageView iv_brand;
		private ImageView iv_confirm;
		private ImageView iv_dots;
		private TextView tv_chepm_only;
		private RelativeLayout rl_car;
		private RelativeLayout rl_chepm_and_violation;
		private LinearLayout ll_chepm_only;
	}
}

/*
 * A horizontal strip that adds one child view per brand from a CarBrandNormalAdapter and wires the
 * brand-then-model selection flow. Clicking a brand marks it selected in the adapter and parses
 * the car_models.txt asset as JSON into a CarBrandModelMap. It then turns the confirm button into
 * a "return this brand" action and fills the model list for that brand id, showing or hiding the
 * model panel. Choosing a model, or pressing the button, puts the choice in an Intent, sets the
 * static ActivityBrandSelector.brandId, returns result code 111 and finishes the activity. Each
 * call to setAdapter appends views without removing earlier ones.
 */
package com.ixvofen.chepm.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityBrandSelector;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.adapter.CarBrandModelAdapter;
import com.ixvofen.chepm.adapter.CarBrandNormalAdapter;
import com.ixvofen.chepm.bean.CarBrand;
import com.ixvofen.chepm.bean.CarBrandModel;
import com.ixvofen.chepm.bean.CarBrandModelMap;
import com.ixvofen.chepm.utils.StringUtils;

import java.io.IOException;
import java.util.List;

public class BrandNormalLayout extends LinearLayout {
	private Context context;
	private CarBrandNormalAdapter mAdapter;
	private int position;
	public BrandNormalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
	}
	
	/**
	 * 为每个品牌项添加视图和点击事件
	 * @param adapter
	 */
	public void setAdapter(CarBrandNormalAdapter adapter, final ListView carBrandModelListView, final View ll_model, final Activity activity, final Button button) {
		mAdapter=adapter;
		for (int i = 0; i < adapter.getCount(); i++) {
			System.out.println("iiiii : "+i);
			position = i;
			final CarBrand carBrand = (CarBrand) adapter.getItem(position);
			// Null convertView and parent make the adapter build a fresh view for every brand.
			View v = adapter.getView(i, null, null);
			// The tag carries the item index so the click handler can tell the adapter which brand
			// to mark as selected.
			v.setTag(i);
			v.setPadding(10, 0, 10, 0);
			
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					System.out.println("Position : "+((Integer) v.getTag()).intValue());
					mAdapter.setSelectItem( ((Integer) v.getTag()).intValue());
					mAdapter.notifyDataSetChanged();
					mAdapter.notifyDataSetInvalidated();
					
					//将car_models.txt读进来转化为字符串      
					try {
						// The asset is reopened and parsed on every brand click. If opening it
						// fails, the IOException is only printed, and the button and panel keep
						// their previous state.
						String modelMapJsonStr = StringUtils.toConvertString(getResources().getAssets().open("car_models.txt"));
						CarBrandModelMap map = JSON.parseObject(modelMapJsonStr, CarBrandModelMap.class);
						final String brandName = carBrand.getBrand_name();
						final int brandId = carBrand.getId();
						
						button.setClickable(true);
                        button.setText("确定");
                        button.setBackgroundResource(R.drawable.button_reg_select);
                        // Each brand click replaces this listener, so the button returns the most
                        // recently clicked brand.
                        button.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View view) {
								Intent mIntent = new Intent();
                                mIntent.putExtra("data", carBrand.getBrand_name());
                                mIntent.putExtra("brandId", carBrand.getId());
                                ActivityBrandSelector.brandId = carBrand.getId();
                                activity.setResult(111, mIntent);
                                activity.finish();
							}
						});
                        
						// Models are looked up by brand id. When the list is null or empty, the
						// model panel is hidden.
						final List<CarBrandModel> modelList= map.getModels().get(carBrand.getId());
						int brandId2 = carBrand.getId();
						
						//判断 如果该品牌下的车系列表为空 则不显示车名列表
						if (modelList!=null&&modelList.size()!=0) {
							// This local adapter shadows the field, so the brand adapter is left
							// untouched and the model list gets a new adapter on each click.
							CarBrandModelAdapter mAdapter = new CarBrandModelAdapter(context, modelList);
							carBrandModelListView.setAdapter(mAdapter);
							Animation mAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
			                mAnim.setDuration(300);
			                // The slide-in animation is attached only when the panel is hidden, so
			                // it plays when the panel first appears, not when switching brands
			                // while it is visible.
			                if(ll_model.getVisibility() == View.GONE){
			                	ll_model.setAnimation(mAnim);
			                }
			                ll_model.setVisibility(View.VISIBLE);
						} else {
							ll_model.setVisibility(View.GONE);
						}
						
						// Set even when the model list is empty, and bound to this click's
						// modelList. The data extra is "factory-model_name", for example "X-Y".
						// The brandId extra is the clicked brand's id, while the static field
						// takes the model's own brand_id.
						carBrandModelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Intent mIntent = new Intent();
                                mIntent.putExtra("data", modelList.get(position).getFactory() + "-" + modelList.get(position).getModel_name());
                                mIntent.putExtra("brandId", brandId);
                                mIntent.putExtra("modelId", modelList.get(position).getId());
                                ActivityBrandSelector.brandId = modelList.get(position).getBrand_id();
                                activity.setResult(111, mIntent);
                                activity.finish();
							}
						});
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			
			this.setOrientation(HORIZONTAL);
			// Wrap-content sizing lets each brand item take only the width of its content within
			// the horizontal row.
			this.addView(v,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	public class OnBrandClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
		}
		
	}
}

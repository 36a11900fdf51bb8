/*
 * Backs a list of complaint posts, each built from the chepm_composite_item layout, and picks one
 * of four row types from two facts: whether the post has a description, and whether the map passed
 * in holds a positive count for its id. getView asks getItemViewType for that type to decide
 * whether the description and the "(新)" label show. Posts of the user's own get a review-status
 * label. Other users' posts may get an avatar and have the last plate character hidden. The map is
 * shared with the caller, and removeItem edits it in place.
 */
package com.ixvofen.chepm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.ACache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class ListChePMAdapter extends BaseAdapter {
	private List<ChePM> list;
	private Context context;
	/**
	 * Keyed by post id; a value above zero marks a post with new replies. When it is null or
	 * empty, no row gets the new-reply type.
	 */
	private Map<Integer, Integer> map;
	private LayoutInflater inflater;
	private boolean showAvatar;
	/**
	 * Read once from preferences at construction, so a changed setting only takes effect in a new
	 * adapter.
	 */
	private boolean showLastCarNo;
	private boolean isMine;//是否我发布的车披
    private ACache mCache;
    /**
     * The four values 0 to 3 must stay below getViewTypeCount, because ListView uses them as
     * indexes into its pools of recycled views.
     */
    private static final int TYPE_DETAIL = 0;
    private static final int TYPE_NO_DETAIL = 1;
    private static final int TYPE_DETAIL_NEW_REPLY = 2;
    private static final int TYPE_NO_DETAIL_NEW_REPLY = 3;
    private ListView listView;

	/**
	 * The three constructors differ only in whether a ListView and the showAvatar flag are kept;
	 * showAvatar stays false unless the last one is used.
	 */
	public ListChePMAdapter(Context context, List<ChePM> list,
			Map<Integer, Integer> map,boolean isMine){
		this.map = map;
		this.list = list;
		this.isMine = isMine;
		this.context = context;
		inflater = LayoutInflater.from(context);
		showLastCarNo = AppConfig.getSharedPreferences(context).getBoolean("show_last_carno", false);
        mCache = ACache.get(context);
	}
	
	public ListChePMAdapter(Context context,List<ChePM> list,
			Map<Integer, Integer> map,ListView pmListView,boolean isMine) {
		this.map = map;
		this.list = list;
		this.isMine = isMine;
		this.context = context;
		this.listView = pmListView;
		inflater = LayoutInflater.from(context);
		showLastCarNo = AppConfig.getSharedPreferences(context).getBoolean("show_last_carno", false);
        mCache = ACache.get(context);
	}
	
	public ListChePMAdapter(Context context, List<ChePM> list,
			Map<Integer, Integer> map, ListView pmListView,boolean isMine, boolean showAvatar) {
		this.map = map;
		this.list = list;
		this.isMine = isMine;
		this.context = context;
		this.showAvatar = showAvatar;
		this.listView = pmListView;
		inflater = LayoutInflater.from(context);
		showLastCarNo = AppConfig.getSharedPreferences(context).getBoolean("show_last_carno", false);
        mCache = ACache.get(context);
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Drops the post's entry from the shared map, not from the list, so the row stays but loses
	 * its new-reply mark. When the map is null or empty it returns early and sends no
	 * notification.
	 */
	public void removeItem(int position){
        if(map != null && map.size() > 0){
            map.remove(list.get(position).getId());
        }else{
            return;
        }
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	@Override
	public int getItemViewType(int position) {
		// A null or empty description selects a NO_DETAIL type. A map entry above zero then adds
		// NEW_REPLY: for example, a post with a description and map value 3 gives
		// TYPE_DETAIL_NEW_REPLY, while the same post with value 0 or no entry gives TYPE_DETAIL.
		int type = TYPE_DETAIL;
		ChePM chepm = list.get(position);
		if (map != null && map.size() > 0) {
			if(list.get(position).getDetail() == null || list.get(position).getDetail().equals("")){
				// 无车披详情
				if (map.containsKey(chepm.getId())) {
					if (map.get(chepm.getId()) > 0){
						// 车披有新回复时显示 新 标签
						type = TYPE_NO_DETAIL_NEW_REPLY;
					}else{
						// 车披无新回复时不显示 新 标签
						type = TYPE_NO_DETAIL;
					}
				}else{
					// map中不包含该车披
					type = TYPE_NO_DETAIL;
				}
			}else{
				if (map.containsKey(chepm.getId())) {
					// 有车披详情
					if (map.get(chepm.getId()) > 0) {
						type = TYPE_DETAIL_NEW_REPLY;
					}else{
						type = TYPE_DETAIL;
					}
				}else{
					type = TYPE_DETAIL;
				}
			}
		}else{
			if(list.get(position).getDetail() == null || list.get(position).getDetail().equals("")){
				// 无车披详情
				type = TYPE_NO_DETAIL;
			}else{
				type = TYPE_DETAIL;
			}
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChePM chePM = list.get(position);
		ViewHolder viewHolder;
		// A fresh row is inflated and its views are cached in a ViewHolder tag; a recycled row
		// reuses that tag instead of looking the views up again.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater
					.inflate(R.layout.chepm_composite_item, null);
			
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.tv_car_no = (TextView) convertView
					.findViewById(R.id.car_no);
			viewHolder.tv_detail = (TextView) convertView
					.findViewById(R.id.describe);
			viewHolder.tv_address = (TextView) convertView
					.findViewById(R.id.address);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.type = (TextView) convertView.findViewById(R.id.type);
			viewHolder.comment = (TextView) convertView.findViewById(R.id.comment);
			viewHolder.tv_new = (TextView) convertView
					.findViewById(R.id.tv_new);
			viewHolder.tv_check = (TextView)convertView.findViewById(R.id.tv_check);

			convertView.setTag(viewHolder); 
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}
		
		if(isMine){//是否我发布的车披
			//我的车披
			if(chePM.getStatus().equals("W")){
            	viewHolder.tv_check.setText("待审核");
            	viewHolder.tv_check.setTextColor(Color.parseColor("#F79A0F"));
            }else if(chePM.getStatus().equals("R")){
            	viewHolder.tv_check.setText("未通过");
            }else{
            	viewHolder.tv_check.setText("已通过");
            	viewHolder.tv_check.setTextColor(Color.parseColor("#136F4D"));
            }
		}else{
			if(showAvatar){
				//是否显示车主头像
				String key = chePM.getAvatar();
				// The avatar key from the post is placed in the image service URL, which asks for
				// a 300 by 300 image; ImageLoader then fetches it into the row's ImageView.
				String url = "http://images.example/picsrv/show.php?key=" + key + "&w=300&h=300&p=1";
				viewHolder.avatar.setVisibility(View.VISIBLE);
			    ImageLoader imageLoader = ImageLoader.getInstance();
			    imageLoader.displayImage(url, viewHolder.avatar);
			}else{
				viewHolder.avatar.setVisibility(View.GONE);
			}
		}
		
		// A post with no type is labelled with the default violation category.
		if(chePM.getType() == null || chePM.getType().equals("")){
			viewHolder.type.setText("违章行车");
		}else{
			viewHolder.type.setText(chePM.getType());
		}
		String carNoStr = chePM.getCar_no();
		if(carNoStr != null){
			if(!isMine){
				if(!showLastCarNo){
					// 设定默认不显示车牌最后一位
					try{
						// The last character is swapped for "×", so "A12345" shows as "A1234×". An
						// empty plate makes substring throw, and the catch then leaves it as the
						// empty string.
						carNoStr = carNoStr.substring(0, carNoStr.length()-1) + "×";
					}catch(StringIndexOutOfBoundsException e){
						AppLogger.i("carNo StringIndexOutOfBoundsException");
					}
				}
			}
			viewHolder.tv_car_no.setText(carNoStr);
		}else{
			viewHolder.tv_car_no.setText("无车牌号");
		}
		// The row type decides the detail text and the "(新)" marker; the two NO_DETAIL branches
		// hide the description view.
		if(getItemViewType(position) == TYPE_DETAIL){
			viewHolder.tv_detail.setText(chePM.getDetail());
			viewHolder.tv_new.setText("");
		}else if(getItemViewType(position) == TYPE_DETAIL_NEW_REPLY){
			viewHolder.tv_new.setText("(新)");
			viewHolder.tv_detail.setText(chePM.getDetail());
		}else if(getItemViewType(position) == TYPE_NO_DETAIL_NEW_REPLY){
			viewHolder.tv_detail.setVisibility(View.GONE);
			viewHolder.tv_new.setText("(新)");
		}else{
			viewHolder.tv_new.setText("");
			viewHolder.tv_detail.setVisibility(View.GONE);
		}
		
		if(chePM.getAddress() != null && chePM.getAddress().length() > 0){
		    String city = mCache.getAsString("city");
            String address = chePM.getAddress();
            if(city != null){
                // The cached city is stripped from the address, first with the "中国" prefix and
                // then alone. Only the text after the last remaining match is shown: with city
                // "杭州市", "中国杭州市西湖区" becomes "西湖区".
                String temp = address.replace("中国" + city, "");
                temp = temp.replace(city, "");
                String[] string = temp.split(city);
                viewHolder.tv_address.setText(string[string.length -1]);
            }else{
                viewHolder.tv_address.setText(address);
            }
			viewHolder.tv_address.setVisibility(View.VISIBLE);
		}else{
			viewHolder.tv_address.setVisibility(View.GONE);
		}
		// The shown time is taken from getDateadd, but it is only set when the event date is
		// non-empty; otherwise a recycled row keeps its old text.
		if(chePM.getEvent_date() != null && chePM.getEvent_date().toString().length() > 0){
			String dateStr = chePM.getDateadd();
			viewHolder.time.setText(dateStr);
		}
	    
	    // A count of 0 shows "暂无评论"; otherwise the count is shown followed by "条评论".
	    viewHolder.comment.setText(chePM.getReply_cnt() == 0 ? "暂无评论" : (chePM
				.getReply_cnt() + "条评论"));
			
		return convertView;
	}

	private class ViewHolder {
		ImageView avatar;
		TextView tv_car_no;
		TextView tv_detail;
		TextView tv_address;
		TextView time;
		TextView type;
		TextView comment;
		TextView tv_new;
		TextView tv_check;
	}
}

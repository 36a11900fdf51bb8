/*
 * Shows each friend as a row with avatar, nickname, intro and a nested list of that friend's cars,
 * and turns clicks in a row into screens or requests. Rows split into two view types by whether
 * the friend has any cars. The chat icon opens ActivitySendLetter with the friend. The location
 * icon asks for confirmation and then posts a location request. Tapping a car opens
 * ActivityCarDetail. Avatars come from the shared ImageLoader with rounded corners, and they fade
 * in only the first time each URL finishes loading in the process.
 */
package com.ixvofen.chepm.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.chepm.ActivityCarDetail;
import com.ixvofen.chepm.ActivitySendLetter;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

/**
 * Registers itself as the scroll listener of the ListView given to the constructor, which replaces
 * any scroll listener set there earlier; both scroll callbacks are empty.
 */
public class FriendListAdapterNew extends BaseAdapter implements AbsListView.OnScrollListener {
	
	/**
	 * View type codes must stay within 0 to getViewTypeCount() - 1, as ListView requires.
	 */
	private static final int TYPE_CAR = 0;
	private static final int TYPE_NO_CAR = 1;
	
	/**
	 * Overwritten on every getView call, so it only refers to the row being bound at that moment;
	 * the click listeners capture positions, not this holder.
	 */
	private ViewHolder viewHolder;

	private Context context;
	/**
	 * Kept by reference; listeners look items up by index when clicked, so a list changed after
	 * binding gives them whatever item is now at that index.
	 */
	private List<UserInfo> list;
	private LayoutInflater inflater;
	/**
	 * 车子品牌json
	 */
	private String brandJsonStr;
	
	/**
	 * 车子子品牌和车系json
	 */
	private String modelListJsonStr;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;
	
	private AnimateFirstDisplayListener animateListener;

	/**
	 * The brand and model JSON strings are handed unchanged to every nested ListFriendCarAdapter.
	 */
	public FriendListAdapterNew(Context context, List<UserInfo> list, ListView lv_friend, String brandJsonStr, String modelListJsonStr) {
		this.context    = context;
		this.list       = list;
		this.brandJsonStr    = brandJsonStr;
		this.modelListJsonStr = modelListJsonStr;
		this.inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		animateListener = new AnimateFirstDisplayListener();
		initAvatarImageLoadOption();
		
		lv_friend.setOnScrollListener(this);
	}
	
	/** 返回数据的总量 */
	@Override
	public int getCount() {
		return list.size();
	}
	
	/** 返回指定单元数据 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	/** 返回Id */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, matching TYPE_CAR and TYPE_NO_CAR, so ListView recycles car rows and carless
		// rows in separate pools.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		List<Car> cars = list.get(position).getCars();
		// A null or empty car list counts as no car; for example, a friend with 2 cars gives
		// TYPE_CAR (0).
		return cars != null && cars.size() > 0 ? TYPE_CAR : TYPE_NO_CAR;
	}

	
	/** 生成一个单元的视图，从缓存列表中获取视图，优化速度*/
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		UserInfo friend = list.get(position);
		List<Car> cars  = friend.getCars();
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_friend_list_item_new, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar       = (ImageView) convertView.findViewById(R.id.iv_avatar);
			viewHolder.nickname     = (TextView) convertView.findViewById(R.id.tv_nickname);
		    viewHolder.tv_new_message = (TextView) convertView.findViewById(R.id.tv_new_message);
		    viewHolder.chat         = (ImageView) convertView.findViewById(R.id.iv_chat);
		    viewHolder.location     = (ImageView) convertView.findViewById(R.id.iv_location);
		    viewHolder.lv_friend_car = (ListView) convertView.findViewById(R.id.lv_friend_car);
		    viewHolder.tv_bottom    = (TextView) convertView.findViewById(R.id.tv_bottom);
		    convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row gets its avatar background reset before the new image or placeholder
			// is set below.
			viewHolder.avatar.setBackgroundResource(R.drawable.ic_launcher); 
		}
		
		if(friend.getAvatar() != null && friend.getAvatar().length() != 0) {//如果有头像
			// Builds the picture-service request from the avatar key with a fixed 300x300 size;
			// the load is asynchronous, and the options show the default avatar until it
			// completes.
			String mUrl = "http://app.example/picsrv/show.php?key=" + friend.getAvatar() + "&w=300&h=300&p=1";
			imageLoader.displayImage(mUrl, viewHolder.avatar, options, animateListener);
		} else {
			viewHolder.avatar.setImageResource(R.drawable.avatar);
		}

		String nickName = friend.getNickname();
		if(StringUtils.isEmpty(nickName)) {
			// An empty nickname falls back to a prefix plus the user id, so id 42 shows as "用户42".
			viewHolder.nickname.setText("用户" + friend.getId());
		} else {
			viewHolder.nickname.setText(friend.getNickname());
		}
		
		String intro   = friend.getIntro();
		int gender     = friend.getGender();
		
		if(StringUtils.isEmpty(intro)) {
			// With no intro, gender 0 picks the first placeholder wording and any other value
			// picks the second.
			if(gender == 0) {
				viewHolder.tv_new_message.setText("她很懒，什么也没写");
			} else {
			    viewHolder.tv_new_message.setText("他很懒，什么也没写");
			}
		} else {
		    viewHolder.tv_new_message.setText(friend.getIntro());
		}
		
		// New listeners are attached on every bind so that a recycled row never keeps the position
		// of the friend it showed before.
		viewHolder.chat.setOnClickListener(new ChatListener(position));
		viewHolder.location.setOnClickListener(new AskPositionListener(position));
		
		// Car rows get a fresh ListFriendCarAdapter over this friend's car list; otherwise the
		// nested list is hidden so a recycled row does not show an earlier friend's cars.
		if(getItemViewType(position) == TYPE_CAR) {
			if(cars != null && cars.size() > 0) {
				ListFriendCarAdapter adapter = new ListFriendCarAdapter(context, cars, brandJsonStr, modelListJsonStr);
				viewHolder.lv_friend_car.setAdapter(adapter);
				viewHolder.lv_friend_car.setVisibility(View.VISIBLE);
			} else {
				viewHolder.lv_friend_car.setVisibility(View.GONE);
			}
		} else {
			viewHolder.lv_friend_car.setVisibility(View.GONE);
		}
		
		// The bottom text follows the same has-cars test as the nested list.
		if(cars != null && cars.size() > 0) {
			viewHolder.tv_bottom.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tv_bottom.setVisibility(View.GONE);
		}
		
		// The outer row position is captured here, while the position passed to the click handler
		// indexes into this friend's car list.
		viewHolder.lv_friend_car.setOnItemClickListener(new OnCarItemClick(position));
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views, found once when the row is inflated and then stored as the
	 * row's tag.
	 */
	private class ViewHolder {
		private ImageView avatar;
		private TextView nickname;
		private TextView tv_new_message;
		private ImageView location;
		private ImageView chat;
		private ListView lv_friend_car;
		private TextView tv_bottom;
	}
	
	/**
	 * Posts a location request to the friend at the captured position only after the user confirms
	 * the dialog.
	 */
	class AskPositionListener implements View.OnClickListener {
		private int position;
		
		public AskPositionListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(context)
			.setTitle(context.getResources().getString(R.string.private_letter_title)) 
			.setMessage("你要询问" + list.get(position).getNickname() + "的位置吗？")
			.setPositiveButton(context.getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
				    
				    @Override
					public void onClick(DialogInterface arg0, int arg1) {
						AsyncHttpClient client = new AsyncHttpClient();
						RequestParams params = new RequestParams();
						// The sender id comes from the stored uid, the receiver is the friend's
						// id, and the imei is read from the same shared preferences.
						params.put("fromuserid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(context)));
						params.put("touserid", "" + list.get(position).getId());
						String mImei = AppConfig.getSharedPreferences(context).getString("imei", "");
						params.put("imei", mImei);
						client.post("https://app.example/api/?do=ask_user_location",params,
								new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								// JSONUtils.getResult on the response body decides whether the
								// success toast or the failure toast is shown.
								if(JSONUtils.getResult(content)) {
									UIHelper.ToastMessage(context,
											context.getString(R.string.ask_position_success));
								} else {
									UIHelper.ToastMessage(context,
											context.getString(R.string.ask_position_failure));
								}
							}

							@Override
							public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
								// A transport failure only reaches the base handler, so the user
								// sees no toast in that case.
								super.onFailure(arg0, arg1, arg2, arg3);
							}
						});
					}
				}).setNegativeButton(context.getResources().getString(R.string.cancel), null)
				.show();
		}
	}
	
	class ChatListener implements View.OnClickListener {
		private int position;
		public ChatListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ActivitySendLetter.class);
			Bundle bundle = new Bundle();// 传数据
			// Passes the whole UserInfo under "friend"; FLAG_ACTIVITY_NEW_TASK is needed because
			// the adapter's context may not be an Activity.
			bundle.putSerializable("friend", list.get(position));
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	/**
	 * carId is used as an index into the friend's car list, not as a car id, so it must lie
	 * between 0 and size - 1.
	 */
	class RlListener implements View.OnClickListener {
		private int position;
		private int carId;
		
		public RlListener(int position, int carId) {
			this.position = position;
			this.carId = carId;
		}
		
		@Override
		public void onClick(View v) {
			Car car = list.get(position).getCars().get(carId);
			Intent carIntent = new Intent(context, ActivityCarDetail.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", car);
			carIntent.putExtras(bundle);
			carIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(carIntent);
		}
	}
	
	/**
	 * Opens the detail screen for a tapped car, using mPosition to find the friend and the click
	 * position to find the car.
	 */
	private class OnCarItemClick implements AdapterView.OnItemClickListener {

		private int mPosition;
		
		public OnCarItemClick(int position) {
			mPosition = position;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			List<Car> cars  = list.get(mPosition).getCars();
			Car car = cars.get(position);
			Intent carIntent = new Intent(context, ActivityCarDetail.class);
			Bundle bundle = new Bundle();
			// Sends a "friend" flag set to true, the car's own id under "carId", and the
			// serialized car under "data".
			bundle.putBoolean("friend", true);
			bundle.putInt("carId", car.getId());
			bundle.putSerializable("data", car);
			carIntent.putExtras(bundle);
			carIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(carIntent);
		}
	}
	
	/**
	 * 初始化头像的显示参数
	 */
	private void initAvatarImageLoadOption() {
		// Uses the default avatar while loading, for an empty URI and on failure; caches in memory
		// and on disk; follows EXIF orientation; and rounds corners with a radius of 6 px.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(6))
				.build();
	}
	
	
	/**
	 * Static, so every adapter instance shares one record of which URIs have already been faded
	 * in.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Synchronized because loader callbacks may touch it from different places; it grows by
		 * one entry per distinct URI, and nothing here removes entries.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// The first completion for a URI fades in over 500 ms and records the URI; a later
			// load of the same URI shows at once; a null bitmap skips the animation but still
			// reaches the superclass.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
			super.onLoadingComplete(imageUri, view, loadedImage);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
	
	
}

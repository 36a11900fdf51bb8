/*
 * Shows a list of friend invitations, drawing each row with an avatar, a nickname and either
 * confirm/reject buttons or a status text. Only invites addressed to the current user that are
 * still pending ("W") get buttons. ButtonClickListener posts the choice to the server and, on
 * success, hands a message to the handler. The handler changes that invite's status in the shared
 * inviteList and calls notifyDataSetChanged, so getView redraws the row. Tapping an avatar fetches
 * the other party's user info and opens ActivityUserInfo.
 */
package com.ixvofen.chepm.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityUserInfo;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.bean.UserInviteInfo;
import com.ixvofen.chepm.utils.JSONUtils;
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

/**
 * 好友请求列表adapter
 * 
 */
public class FriendInviteAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<UserInviteInfo> inviteList;
	private Context context;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private AnimateFirstDisplayListener animateListener;
	/**
	 * Current user's id, read once in the constructor; getItemViewType compares each invite's
	 * target id against it.
	 */
	private int userid;
	/**
	 * Shared across rows and set in getView; a status other than W, C or R leaves the text from
	 * the last row drawn.
	 */
	private String resultMessage;
	private ListView listView;
	// 确认好友
	private static final int CONFIRM_FRIEND = 111;
	// 拒绝好友
	private static final int REJECT_FRIEND = 222;

	private ProgressDialog progressDialog;

	public FriendInviteAdapter(Context mContext, List<UserInviteInfo> list,
			ListView listView) {
		// The list is kept by reference, so the handler's status changes write straight into the
		// caller's list.
		this.inviteList = list;
		this.listView = listView;
		this.context = mContext;
		inflater = LayoutInflater.from(mContext);
		imageLoader = ImageLoader.getInstance();
		initAvatarImageLoadOption();
		animateListener = new AnimateFirstDisplayListener();
		userid = AppConfig.getUid(AppConfig.getSharedPreferences(mContext));
	}

	@Override
	public int getCount() {
		return inviteList.size();
	}

	@Override
	public Object getItem(int position) {
		return inviteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids follow list order rather than the invite.
		return position;
	}

	// 自定义getViewTypeCount，getItemViewType，getView方法来实现多种类
	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns (TYPE_MY and TYPE_OTHER), so ListView
		// only recycles a row into a row of the same type.
		return 2;
	}

	private static final int TYPE_MY = 0;
	private static final int TYPE_OTHER = 1;

	/**
	 * Uses the default avatar while loading, for an empty URI and on failure, caches in memory and
	 * on disk, and rounds corners with radius 6.
	 */
	private void initAvatarImageLoadOption() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				// resource or drawable
				.showImageForEmptyUri(R.drawable.avatar)
				// resource or drawable
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(6)).build();

	}

	@Override
	public int getItemViewType(int position) {
		// Example: with userid 42, an invite whose target is 42 was received by this user and
		// gives TYPE_MY; any other target means the user sent it and gives TYPE_OTHER.
		int type = inviteList.get(position).getTarget_user_id() == userid ? TYPE_MY
				: TYPE_OTHER;
		return type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		final UserInviteInfo inviteInfo = inviteList.get(position);
		// Inflate and cache child views only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.friend_invite_item, null);
			viewHolder.avatar = (ImageView) convertView
					.findViewById(R.id.avatar);
			viewHolder.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			viewHolder.car_no = (TextView) convertView
					.findViewById(R.id.car_no);
			viewHolder.result_message = (TextView) convertView
					.findViewById(R.id.result_message);
			viewHolder.bt_confirm = (Button) convertView
					.findViewById(R.id.bt_confirm);
			viewHolder.bt_reject = (Button) convertView
					.findViewById(R.id.bt_reject);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Set again on every call because a recycled view may have belonged to a different invite.
		viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toFriendPage(inviteInfo);

			}
		});

		if (inviteInfo.getAvatar() != null
				&& inviteInfo.getAvatar().length() != 0) {

			// The avatar key is put into an image-server URL that asks for a 300x300 image.
			String url = "http://server.example/picsrv/show.php?key="
					+ inviteInfo.getAvatar() + "&w=300&h=300&p=1";
			viewHolder.avatar.setTag(url);
			imageLoader.displayImage(url, viewHolder.avatar, options,
					animateListener);
		} else {
			// Resetting the image keeps a recycled row from showing the previous invite's avatar.
			viewHolder.avatar.setImageResource(R.drawable.avatar);
		}
		if (inviteInfo.getNickname() != null
				&& inviteInfo.getNickname().length() > 0) {
			viewHolder.nickname.setText(inviteInfo.getNickname());
		} else {
			viewHolder.nickname.setText("无昵称");
		}
		// A null status throws NullPointerException here. Listeners are rebuilt with the current
		// position so a recycled button acts on this row's invite.
		if (getItemViewType(position) == TYPE_MY && inviteInfo.getStatus().equals("W")) {
			viewHolder.bt_confirm.setVisibility(View.VISIBLE);
			viewHolder.bt_reject.setVisibility(View.VISIBLE);
			viewHolder.result_message.setVisibility(View.GONE);
			viewHolder.bt_confirm.setOnClickListener(new ButtonClickListener(
					viewHolder.bt_confirm, position));
			viewHolder.bt_reject.setOnClickListener(new ButtonClickListener(
					viewHolder.bt_reject, position));
		} else {
			viewHolder.bt_confirm.setVisibility(View.GONE);
			viewHolder.bt_reject.setVisibility(View.GONE);
			viewHolder.result_message.setVisibility(View.VISIBLE);
		}
		// Maps W to waiting, C to accepted and R to rejected text.
		if (inviteInfo.getStatus().equals("W") || inviteInfo.getStatus() == "W") {
			resultMessage = "等待好友确认";
		} else if (inviteInfo.getStatus().equals("C")
				|| inviteInfo.getStatus() == "C") {
			resultMessage = "已通过";
		} else if (inviteInfo.getStatus().equals("R")
				|| inviteInfo.getStatus() == "R") {
			resultMessage = "已拒绝";
		}
		viewHolder.result_message.setText(resultMessage);
		return convertView;
	}

	private class ViewHolder {
		private ImageView avatar;
		private TextView nickname;
		private TextView car_no;
		private TextView result_message;
		private Button bt_confirm;
		private Button bt_reject;
	}

	/**
	 * The URI list is static, so it is shared by every adapter instance. A loaded image fades in
	 * over 500 ms only the first time its URI is shown.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the list position. Once the status is set, notifyDataSetChanged reruns
			// getView, and the row switches from buttons to the result text.
			switch (msg.what) {
			case FriendInviteAdapter.CONFIRM_FRIEND:
				inviteList.get(msg.arg1).setStatus("C");
				notifyDataSetChanged();
				break;
			case FriendInviteAdapter.REJECT_FRIEND:
				inviteList.get(msg.arg1).setStatus("R");
				notifyDataSetChanged();
				break;
			}
		};

	};

	private class ButtonClickListener implements View.OnClickListener {

		private int position;

		public ButtonClickListener(View button, int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// One listener class serves both buttons, and the clicked view's id picks the
			// endpoint.
			switch (v.getId()) {
			case R.id.bt_confirm:
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				// Sends the invite id as a string plus the imei from shared preferences, which is
				// empty if none was stored.
				params.put("id", ""
						+ inviteList.get(position).getId());
				String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
				params.put("imei", imei);
				client.post("https://server.example/api/?do=friend_confirm",
						params, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								// The row is marked accepted only when the response's result flag
								// is true; otherwise the server's message is toasted.
								if (JSONUtils.getResult(content)) {
									UIHelper.ToastMessage(context, "成功添加该好友");
									Message msg = handler.obtainMessage();
									msg.what = CONFIRM_FRIEND;
									msg.arg1 = position;
									// handleMessage is called directly rather than queued, so the
									// list updates inside this callback.
									handler.handleMessage(msg);
								} else {
									UIHelper.ToastMessage(context,
											JSONUtils.getMessage(content));
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								UIHelper.ToastMessage(context, "添加失败，请重试");
							}
						});
				break;
			case R.id.bt_reject:
				AsyncHttpClient mClient = new AsyncHttpClient();
				RequestParams rejParams = new RequestParams();
				rejParams.put("id", ""
						+ inviteList.get(position).getId());
				String mImei = AppConfig.getSharedPreferences(context).getString("imei", "");
				rejParams.put("imei", mImei);
				mClient.post("https://server.example/api/?do=friend_reject",
						rejParams, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								// Unlike confirm, the response body is not checked, so any
								// successful HTTP reply marks the invite rejected.
								UIHelper.ToastMessage(context, "您已拒绝该好友请求");
								Message msg = handler.obtainMessage();
								msg.what = REJECT_FRIEND;
								msg.arg1 = position;
								handler.handleMessage(msg);
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								UIHelper.ToastMessage(context, "拒绝失败，请重试");
							}
						});
				break;
			}
		}
	}

	// 到好友页面
	private void toFriendPage(final UserInviteInfo userInvite) {
		final Intent intent = new Intent(context, ActivityUserInfo.class);
		final Bundle extras = new Bundle();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Picks the other party. Example: if the current user is 42, with target 42 and requester
		// 7, the page is for user 7; if the current user is 7, it is for 42.
		int userid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
		int targetUserId = userInvite.getTarget_user_id();
		int requestUserId = userInvite.getRequest_user_id();
		int mUserid;
		if (userid == targetUserId) {
			mUserid = requestUserId;
			params.put("userid", "" + requestUserId);
		} else {
			mUserid = targetUserId;
			params.put("userid", "" + targetUserId);
		}
		String mImei = AppConfig.getSharedPreferences(context).getString("imei", "");
		params.put("imei", mImei);
		// For an accepted invite, the data is parsed into UserInfo and passed as "data". Otherwise
		// the raw JSON string is passed as "inviteUser". Both branches also pass "userid".
		if (userInvite.getStatus().equals("C")) {
			final int i = mUserid;
			client.post("https://server.example/api/?do=get_user_info", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							// If the result flag is false or the request fails, nothing happens
							// and no page opens.
							if (JSONUtils.getResult(content)) {
								UserInfo user = JSON.parseObject(
										JSONUtils.getData(content),
										UserInfo.class);
								user.setId(i);
								extras.putSerializable("data", user);
								extras.putInt("userid", i);
								intent.putExtras(extras);
								// The context may not be an Activity, and starting an activity
								// from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						}
					});
		} else {
			final int i = mUserid;
			client.post("https://server.example/api/?do=get_user_info", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							if (JSONUtils.getResult(content)) {
								extras.putString("inviteUser", JSONUtils.getData(content));
								extras.putInt("userid", i);
								intent.putExtras(extras);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						}
					});
		}
	}
}

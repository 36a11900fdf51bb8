/*
 * Binds friend-request entries to rows that show nickname, a gender label and the request's
 * verification message, with a fixed fallback text when the nickname or message is empty.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.UserInviteInfo;

import java.util.List;

public class FriendRequestListAdapter extends BaseAdapter {

	private ViewHolder viewHolder;

	private List<UserInviteInfo> list;
	private LayoutInflater inflater;

	public FriendRequestListAdapter(Context context, List<UserInviteInfo> list) {
		this.list     = list;
		this.inflater = LayoutInflater.from(context);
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

	/** 生成一个单元的视图，从缓存列表中获取视图，优化速度 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		UserInviteInfo friend = list.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_friend_list_item, null);
			viewHolder               = new ViewHolder();
			viewHolder.avatar        = (ImageView) convertView.findViewById(R.id.iv_avatar);
			viewHolder.nickname      = (TextView) convertView.findViewById(R.id.tv_nickname);
			viewHolder.gender        = (TextView) convertView.findViewById(R.id.tv_gender);
			viewHolder.message       = (TextView) convertView.findViewById(R.id.tv_message);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row has its avatar background reset; no avatar image is loaded here, so
			// every row shows the same background.
			viewHolder.avatar.setBackgroundResource(R.drawable.ic_launcher);
		}

		// Both a null and an empty nickname give the same fallback label.
		if (friend.getNickname() != null) {
			viewHolder.nickname.setText(friend.getNickname().equals("") ? "无昵称" : friend.getNickname());
		} else {
			viewHolder.nickname.setText("无昵称");
		}
		// Gender 0 gets the first label and any other value gets the second.
		if (friend.getGender() == 0) {
			viewHolder.gender.setText("女");
		} else {
			viewHolder.gender.setText("男");
		}
		// getMessage() is dereferenced directly, so each invite must carry a non-null message; an
		// empty one shows the placeholder text.
		viewHolder.message.setText(friend.getMessage().equals("") ? "未填写验证信息" : friend.getMessage());

		return convertView;
	}

	private class ViewHolder {
		public ImageView avatar;
		public TextView nickname;
		public TextView gender;
		public TextView message;
	}
}

/*
 * Binds a list of ChePM records to ListView rows inflated from car_complain_item. Each row's child
 * views are cached in a ViewHolder stored as the view's tag, so recycled rows skip the lookups.
 * getView fills the address, date, type tag, detail, nickname and avatar, and substitutes fixed
 * labels where a text value is missing. The avatar is fetched asynchronously through the shared
 * ImageLoader singleton. Two inner listener classes keep a row position: one opens a
 * confirm/cancel dialog and the other shows a toast.
 */
package com.ixvofen.chepm.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.utils.UIHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CarDetailChepmAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<ChePM> chepmList;
	private ImageLoader imageLoader;
	private ListView listView;

	/**
	 * Stores the list by reference, so later changes to it appear in the rows after the adapter is
	 * notified of a data change.
	 */
	public CarDetailChepmAdapter(Context context, List<ChePM> chepmList,
			ListView listView) {
		this.chepmList = chepmList;
		this.listView = listView;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return chepmList.size();
	}

	@Override
	public Object getItem(int position) {
		return chepmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids are not stable when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		ChePM chePM = chepmList.get(position);
		// A row is inflated only when the ListView has no recycled view; otherwise its ViewHolder
		// comes back from the tag set at inflation.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating with a null parent means the root layout params from the XML are not
			// resolved against the list.
			convertView = inflater.inflate(R.layout.car_complain_item, null);
			viewHolder.address = (TextView) convertView.findViewById(R.id.address);
			viewHolder.date_add = (TextView) convertView.findViewById(R.id.date_add);
			viewHolder.complain = (TextView) convertView.findViewById(R.id.complain);
			viewHolder.detail = (TextView) convertView.findViewById(R.id.detail);
			viewHolder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			viewHolder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			viewHolder.complain_content = (TextView) convertView.findViewById(R.id.complain_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A null or empty address shows a fixed fallback label instead of blank text.
		String address = chePM.getAddress();
		if (address != null && address.length() > 0) {
			viewHolder.address.setText(chePM.getAddress());
		} else {
			viewHolder.address.setText("未知");
		}
		viewHolder.date_add.setText(chePM.getDateadd());
		// The status must be non-null, because equals is called on it directly.
		if (chePM.getStatus().equals("w")) {
			viewHolder.complain.setVisibility(View.GONE);
		} else {
			viewHolder.complain.setVisibility(View.GONE);
		}
		String chepmType = chePM.getType();
		// A non-empty type is wrapped in hash marks, so type "X" renders as "#X#"; a null or empty
		// type uses a fixed default label wrapped the same way.
		if (chepmType != null && chepmType.length() > 0) {
			viewHolder.complain_content.setText("#"+ chepmType + "#");
		} else {
			viewHolder.complain_content.setText("#"+ "违章行车"+ "#");
		}
		viewHolder.detail.setText(chePM.getDetail());
		
		// Three cases apply: a null nickname gets one fixed label, an empty nickname gets a
		// different fixed label, and any other value is shown as is.
		if (chePM.getNickname() == null) {
			viewHolder.tv_nickname.setText("无昵称");
		} else {
			viewHolder.tv_nickname.setText(chePM.getNickname().equals("")?"匿名":chePM.getNickname());
		}
		// The image URL concatenates the avatar key with a fixed 300x300 size query, so a null key
		// becomes the literal text "null" inside the URL.
		String imageUrl = "http://chepm.example/picsrv/show.php?key="+chePM.getAvatar()+"&w=300&h=300&p=1";
		viewHolder.iv_avatar.setTag(imageUrl);
		imageLoader.displayImage(imageUrl, viewHolder.iv_avatar);
		return convertView;
	}

	/**
	 * Caches the row's child views. Only the fields looked up in getView are non-null.
	 */
	private class ViewHolder {
		private TextView address;
		private TextView date_add;
		private TextView complain;
		private TextView detail;
		private TextView complain_content;
		private LinearLayout ll_appeal;
		private LinearLayout ll_comment;
		private TextView tv_nickname;
		private ImageView iv_avatar;
	}


	/**
	 * Keeps the row position it was created for. A click builds a dialog from string resources;
	 * confirm shows a toast and cancel passes a null listener, so that button only dismisses the
	 * dialog.
	 */
	private class OnAppealClickListener implements View.OnClickListener {
		int position;

		private OnAppealClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(context)
			.setTitle(context.getResources().getString(R.string.appeal_title))
			.setMessage(context.getResources().getString(R.string.appeal_content))
			.setPositiveButton(context.getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UIHelper.ToastMessage(context,"点击提交");
				}
			}
					)
					.setNegativeButton(context.getResources().getString(R.string.cancel), null)
					.show();
		}
	}


	/**
	 * Keeps a row position, and on click only shows a toast through UIHelper.
	 */
	private class OnCommentClickListener implements View.OnClickListener {
		int position;

		private OnCommentClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			UIHelper.ToastMessage(context, "点击评论");
		}
	}
}

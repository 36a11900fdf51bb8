/*
 * Binds each reply to a row, reusing recycled views through a ViewHolder stored in the row's tag.
 * The list is held by reference, so a caller changes replyList and then calls notifyDataSetChanged
 * to refresh. Avatars load asynchronously by image key, with the default avatar shown while
 * loading or on failure.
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
import com.ixvofen.chepm.bean.ChePMReply;
import com.ixvofen.chepm.pulllistview.XListView;
import com.ixvofen.chepm.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 车品详情的评论列表：头像、昵称、时间、内容
 */
public class ChePMReplyListAdapter extends BaseAdapter {
	private List<ChePMReply> replyList;
	private XListView listView;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	/**
	 * replyList must not be null, since getCount reads its size directly.
	 */
	public ChePMReplyListAdapter(Context context, List<ChePMReply> replyList, XListView listView) {
		this.replyList = replyList;
		this.listView = listView;
		inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return replyList.size();
	}

	@Override
	public Object getItem(int position) {
		return replyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated and has its children looked up. Reused rows take the holder
		// back from their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chepm_reply_list_item, null);
			holder = new ViewHolder();
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_reply_avatar);
			holder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_reply_nickname);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_reply_time);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_reply_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChePMReply reply = replyList.get(position);
		holder.tv_nickname.setText(reply.getNickname());
		// dateadd is first turned into a date string, then friendly_time renders it relative to
		// now.
		holder.tv_time.setText(StringUtils.friendly_time(StringUtils.toStringFromLong(reply.getDateadd())));
		holder.tv_content.setText(reply.getContent());
		// Requests a 100 by 100 thumbnail for the reply's avatar key.
		ImageLoader.getInstance().displayImage("http://service.example/picsrv/show.php?key="
				+ reply.getAvatar() + "&w=100&h=100&p=1", holder.iv_avatar, options);
		return convertView;
	}

	/**
	 * Static, so it holds no reference to the adapter.
	 */
	private static class ViewHolder {
		ImageView iv_avatar;
		TextView tv_nickname, tv_time, tv_content;
	}
}

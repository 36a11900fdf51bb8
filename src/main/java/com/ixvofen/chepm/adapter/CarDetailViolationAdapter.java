/*
 * Adapts a list of Violation records to rows inflated from car_violation_item, caching the child
 * views in a ViewHolder held as the row tag. getView writes the area, act and date as given, and
 * prefixes the point and money values with a minus sign. An inner click listener holds a row
 * position and an action code: code 1 shows a toast and code 2 shares the violation's act text as
 * plain text through a chooser.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.Violation;
import com.ixvofen.chepm.utils.UIHelper;

import java.util.List;

public class CarDetailViolationAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	private List<Violation> violationList;
	
	public CarDetailViolationAdapter(Context context, List<Violation> violationList) {
		this.violationList = violationList;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return violationList.size();
	}

	@Override
	public Object getItem(int position) {
		return violationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The position must be valid for violationList, because get throws for an out-of-range
		// index.
		Violation violation = violationList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.car_violation_item, null);
			viewHolder.area = (TextView) convertView.findViewById(R.id.area);
			viewHolder.act = (TextView) convertView.findViewById(R.id.act);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.fen = (TextView) convertView.findViewById(R.id.fen);
			viewHolder.money = (TextView) convertView.findViewById(R.id.money);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.area.setText(violation.getArea());
		viewHolder.act.setText(violation.getAct());
		viewHolder.date.setText(violation.getDate());
		// The minus sign is concatenated as text, so a value of 3 is shown as "-3" and a null
		// value as "-null".
		viewHolder.fen.setText("-"+violation.getFen());
		viewHolder.money.setText("-"+violation.getMoney());
		return convertView;
	}
	private class ViewHolder {
		private TextView area;
		private TextView act;
		private TextView date;
		private TextView fen;
		private TextView money;
		private LinearLayout ll_comment;
		private LinearLayout ll_share;
	}
	
	/**
	 * The type field selects the action: 1 and 2 are handled, and any other value falls to the
	 * default branch and does nothing.
	 */
	private class OnViolationClickListener implements View.OnClickListener {
		int type;
		int position;
		
		private OnViolationClickListener(int position, int type) {
			this.type = type;
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			switch (type) {
			case 1://评论
				UIHelper.ToastMessage(context, "评论");
				break;
			case 2://分享
				// ACTION_SEND with a text/plain type lets any app that accepts shared text receive
				// the subject and body. Wrapping it in createChooser makes the user pick the
				// target each time.
				Intent intent=new Intent(Intent.ACTION_SEND);  
				intent.setType("text/plain"); // 纯文本
				intent.putExtra(Intent.EXTRA_SUBJECT, "被警察蜀黍扣分了T_T");
				// The position is read again at click time, so it must still be inside
				// violationList when the user taps.
				intent.putExtra(Intent.EXTRA_TEXT, violationList.get(position).getAct()+"---来自【车品ChePM】");
				context.startActivity(Intent.createChooser(intent, "分享"));
				break;

			default:
				break;
			}
		}
	}
}

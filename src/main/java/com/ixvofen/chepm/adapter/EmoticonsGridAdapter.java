/*
 * Fills one page of an emoticon picker grid from a list of strings. On page 0 each string is a key
 * into the app-wide emoticon bitmap map, fetched from AppContext at construction, and the picture
 * is shown. On any other page the string itself is shown as text. Tapping either view reports the
 * string and the page number to the KeyClickListener.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppContext;

import java.util.ArrayList;
import java.util.Map;

public class EmoticonsGridAdapter extends BaseAdapter {

	Context mContext;
	private ArrayList<String> paths;
	KeyClickListener mListener;
	Map<String, Bitmap> map;
	
	private int pageNumber;

	public int getPageNumber() {
		return pageNumber;
	}

	// Constructor
	public EmoticonsGridAdapter(Context context, ArrayList<String> paths,
			int pageNumber, KeyClickListener listener) {
		this.pageNumber = pageNumber;
		this.mListener = listener;
		this.mContext = context;
		this.paths = paths;
		this.map = AppContext.getInstance().getBeeEmotionsPics();
	}


	/**
	 * Receives the tapped item's string and the page it came from, so the caller can tell an
	 * emoticon key from plain text.
	 */
	public interface KeyClickListener {
		public void keyClickedIndex(String index, int position);
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public String getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final String path = getItem(position);
		View v = convertView;
		ViewHolder viewHolder = null;
		
		// New cells inflate emoticons_item and store their two child views in the tag; recycled
		// cells read them back, and both views are toggled on every bind.
		if (v==null) {
			viewHolder=new ViewHolder();
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.emoticons_item, null);
			viewHolder.smiley_img_item = (ImageView) v.findViewById(R.id.smiley_img_item);
			viewHolder.smiley_text_item = (TextView) v.findViewById(R.id.smiley_text_item);
			v.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) v.getTag();
		}
		
		if (pageNumber == 0) {// 此处为表情
			viewHolder.smiley_text_item.setVisibility(View.GONE);
			viewHolder.smiley_img_item.setVisibility(View.VISIBLE);
			// A key missing from the map makes get return null, which is passed straight to
			// setImageBitmap.
			viewHolder.smiley_img_item.setImageBitmap(map.get(path));
			// path and pageNumber are captured on each bind, so a recycled cell's old listener is
			// replaced by one for the current item.
			viewHolder.smiley_img_item
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
								mListener.keyClickedIndex(path, pageNumber);
				}
			});
		} else {// 此处为非表情
			viewHolder.smiley_img_item.setVisibility(View.GONE);
			viewHolder.smiley_text_item.setVisibility(View.VISIBLE);
			viewHolder.smiley_text_item.setText(path);
			viewHolder.smiley_text_item
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								mListener.keyClickedIndex(path, pageNumber);
						}
					});
		}

		return v;
	}
	
	private class ViewHolder{
		private ImageView smiley_img_item;
		private TextView smiley_text_item;
	}
}

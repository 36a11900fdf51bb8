/*
 * Shows a post's replies in reverse list order as one styled line per row, resolving user
 * nicknames through the map passed in. Reply authors and reply targets missing from the map fall
 * back to the "userinfo" JSON cached in ACache. A reply whose target user id is 0 is written as
 * "name：content". Any other reply is written as "author 回复 target：content". toSpannableString
 * colours each name.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.TimeLineReply;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.bean.timeline.TimeLineUtility;
import com.ixvofen.chepm.utils.ACache;

import java.util.List;
import java.util.Map;

public class ListTimeLineReplyAdapter extends BaseAdapter {
	
    private LayoutInflater inflater;
    private int userId;
    private List<TimeLineReply> replyList;
    private Context context;
    private Map<Integer, UserInfo> map;
    
    public ListTimeLineReplyAdapter(Context context,List<TimeLineReply> replyList,
    		Map<Integer, UserInfo> map){
        this.inflater = LayoutInflater.from(context);
        this.userId = AppConfig.getUid(AppConfig.getSharedPreferences(context));
        this.replyList = replyList;
        this.context = context;
        this.map = map;
    }
    
    @Override
    public int getCount() {
        return replyList.size();
    }

    @Override
    public Object getItem(int position) {
        // The index is mirrored so the newest reply comes first: with 5 replies, position 0 reads
        // index 4 and position 4 reads index 0. getItemViewType and getView use the same mapping.
        return replyList.get(replyList.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

   private static final int TYPE_FIRST = 0;
   private static final int TYPE_SECOND = 1;
   
   @Override
   public int getViewTypeCount() {
        return 2;
   }
   
   /**
    * 返回那个位置的item应该采用何种布局
    * 
    * @param position
    * @return 类型（int值）
    */
   @Override
   public int getItemViewType(int position) {
	    // A target user id of 0 means the reply answers the post itself, not another user.
	    return replyList.get(replyList.size() - 1 - position).getTarget_user_id() == 0 ? TYPE_FIRST : TYPE_SECOND;   
   }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	TimeLineReply reply = replyList.get(replyList.size() - 1 - position);
    	ViewHolder viewHolder;
        if(convertView==null)
        {
        	convertView = inflater.inflate(R.layout.fragment_main_reply_item, null);
        	viewHolder = new ViewHolder() ;
        	viewHolder.message_all = (TextView) convertView.findViewById(R.id.message_all);
        	convertView.setTag(viewHolder);
        	
        } else {
        	viewHolder = (ViewHolder) convertView.getTag() ;
        }
        
        String messageAll = null;
        SpannableString value = new SpannableString("");
        SpannableStringBuilder spanStringBuilder =  new SpannableStringBuilder();
        
        if (getItemViewType(position) == TYPE_FIRST) {
        	int user_id = reply.getUser_id();
			// If the author is in the map but has no nickname, value stays empty and only the
			// content is shown.
			UserInfo user = map.get(user_id);
			if(user != null){
				if(user.getNickname() != null){
					value = toSpannableString(user.getNickname()+"：") ;
					messageAll = user.getNickname();
				}
			}else{
				// The cached profile is parsed with fastjson every time a row misses the map.
				String userinfo = ACache.get(context).getAsString("userinfo");
				UserInfo mUser = JSON.parseObject(userinfo, UserInfo.class);
				if(mUser.getNickname() != null){
					messageAll = mUser.getNickname();
					value = toSpannableString(mUser.getNickname()+"：") ;
				}
			}

			// messageAll is assembled here and in the other branch, but only spanStringBuilder
			// reaches the TextView.
			messageAll = "@" + messageAll + "：" + reply.getContent();
			SpannableString content = TimeLineUtility
					.convertNormalStringToSpannableString(reply.getContent());
			spanStringBuilder.append(value).append(content);
        } else {
			UserInfo user;
			// containsKey is checked before get, unlike the first branch, which tests the get
			// result for null.
			if(map.containsKey(reply.getUser_id())){
				user = map.get(reply.getUser_id());
			}else{
				String userinfo = ACache.get(context).getAsString("userinfo");
				user = JSON.parseObject(userinfo, UserInfo.class);
			}
			
        	if(user.getNickname() != null){
        		messageAll = user.getNickname() + " ";
        		value = toSpannableString(messageAll) ;
        	}
        	
        	// The target user falls back to the cached "userinfo" too if missing from the map.
        	UserInfo mUser = map.containsKey(reply.getTarget_user_id()) ? map.get(reply.getTarget_user_id())
        			: JSON.parseObject(ACache.get(context).getAsString("userinfo"), UserInfo.class);
			// The "回复" part is only added when the target has a nickname; without one, only the
			// author name and the content are shown.
			if(mUser.getNickname() != null){
				messageAll = messageAll + "回复 @" + mUser.getNickname();
				spanStringBuilder.append(value)
				        .append("回复 ")
						.append(toSpannableString(mUser.getNickname() + "："));
			}
        	
			messageAll = messageAll + " :"
					+ TimeLineUtility.convertNormalStringToImgSpan(reply
							.getContent());
			SpannableString content = TimeLineUtility
					.convertNormalStringToSpannableString(reply.getContent());
			spanStringBuilder.append(content);
		}  
        
        
        viewHolder.message_all.setText(spanStringBuilder);
        return convertView;
    }

    public SpannableString toSpannableString(String name) {
        SpannableString sstringName = new SpannableString(name);//构造一个SpannableString对象
        // The span ends one character early so the trailing "：" or space keeps the default colour:
        // for "Tom：" (length 4) only indexes 0 to 3, "Tom", are coloured.
        sstringName.setSpan(new ForegroundColorSpan(Color.rgb(64, 107, 184)), 0, name.length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字的前景色
        return sstringName;
    }

    private class ViewHolder {
    	private TextView message_all;
    }
}

/*
 * Shows a list of UserInfo results as rows with avatar, nickname, first car plate, gender and
 * city, each with a friend-request button. Tapping the button opens a dialog asking for a
 * verification message. Confirming marks the button as waiting, posts the request through
 * SendRequest and finishes the host activity without waiting for the reply, whose outcome appears
 * as a toast on the adapter's context. City names come from the local MyDatabase, which is opened
 * and closed once per bound row.
 */
package com.ixvofen.chepm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.db.MyDatabase;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.apache.http.Header;

@SuppressLint("HandlerLeak") public class FriendAddListAdapter extends BaseAdapter {

    AsyncHttpClient client = new AsyncHttpClient();

    /**
     * On a message, looks up the list's child view whose tag equals arg1 and sets obj, which must
     * be a Bitmap, on it; the found view is kept in the imageView field.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            imageView = (ImageView) listView.findViewWithTag(msg.arg1);
            imageView.setImageBitmap((Bitmap) msg.obj);
        }
    };
    private ImageView imageView;

    private LayoutInflater inflater;

    private List<UserInfo> list;

    private Context context;
    
    private Activity activity;

    private ListView listView;

    private ImageLoader imageLoader;

    public FriendAddListAdapter(Context context, List<UserInfo> list, ListView listView, Activity activity) {

        this.listView = listView;
        
        this.activity = activity;

        this.context = context;

        this.list = list;

        inflater = LayoutInflater.from(context);

        // 获取 ImageLoader 实例
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final UserInfo user = list.get(position);

        ViewHolder viewHolder;

        // New rows inflate the friend item layout and cache their views in a ViewHolder tag.
        // Recycled rows reuse it, so every field below is set again on each bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_friend_message_item, null);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            viewHolder.car_no = (TextView) convertView.findViewById(R.id.tv_car_no);
            viewHolder.tv_gender = (TextView) convertView.findViewById(R.id.tv_gender);
            viewHolder.tv_city = (TextView) convertView.findViewById(R.id.tv_city);
            viewHolder.friend_request = (Button) convertView.findViewById(R.id.bt_friend_request);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The avatar key goes to the picture server at 300x300, loaded by the ImageLoader
        // singleton with its default options.
        String imgUrl = "http://api.example/picsrv/show.php?key=" + user.getAvatar() + "&w=300&h=300&p=" + 1;
        imageLoader.displayImage(imgUrl, viewHolder.avatar);

        // An empty nickname shows the "no nickname" placeholder instead.
        viewHolder.nickname.setText(user.getNickname().equals("") ? "暂无昵称" : user.getNickname());

        // 显示第一辆车的车牌号
        if (user.getCars() != null && !user.getCars().isEmpty()) {
            String car_no = user.getCars().get(0).getCar_no();
            if (car_no == null || car_no.length() <= 0) {
                viewHolder.car_no.setText("暂无车辆");
            } else {
                viewHolder.car_no.setText(car_no);
            }
        } else {
            viewHolder.car_no.setText("暂无车辆");
        }

        int gender = user.getGender();
        // Only gender 1 shows male; every other value, including 0, shows female.
        if (gender == 1) {
            viewHolder.tv_gender.setText("男");
        } else {
            viewHolder.tv_gender.setText("女");
        }

        MyDatabase myDB = new MyDatabase(context);
        int cityCode = user.getCityCode();
        // A city code of 0 clears the text. Otherwise the code is looked up as a string and column
        // 1 of the returned cursor is shown; the cursor is closed before the database is closed
        // below.
        if (cityCode != 0) {
            Cursor cCity = myDB.getCity("" + cityCode);
            viewHolder.tv_city.setText(cCity.getString(1));
            cCity.close();
        } else {
            viewHolder.tv_city.setText("");
        }
        myDB.close();
        
        // A fresh listener is attached on every bind so a recycled row's button acts on the
        // current position.
        viewHolder.friend_request.setOnClickListener(new ButtonClickListener(position, viewHolder.friend_request));

        return convertView;
    }
    
    /**
     * 发送好友请求
     * 
     * @param targetuserid
     *            好友用户ID
     * @param targetcarid
     *            车辆ID
     * @param message
     *            留言
     */
    private void SendRequest(String targetuserid, String targetcarid, String message) {
        // Posts the requester's uid and imei from shared preferences (imei defaults to empty), the
        // target user and car ids, a fixed target_id and the message. onSuccess toasts either a
        // sent notice or the server's message, depending on JSONUtils.getResult, and any HTTP
        // failure toasts a retry prompt.
        final AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        String userid = "" + AppConfig.getUid(AppConfig.getSharedPreferences(context));
        params.put("requestuserid", userid);
        params.put("targetuserid", targetuserid);
        params.put("target_id", "20");
        params.put("targetcarid", targetcarid);
        params.put("message", message);
        String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
        params.put("imei", imei);
        client.post("https://api.example/api/?do=friend_add", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                if (JSONUtils.getResult(content)) {
                    UIHelper.ToastMessage(context, "请求已发送");
                } else {
                    UIHelper.ToastMessage(context, JSONUtils.getMessage(content));
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                UIHelper.ToastMessage(context, "请求发送失败，请重试。");
            }
        });

    }

    /**
     * Child views of one row, found once when the row is inflated.
     */
    private class ViewHolder {
        public ImageView avatar;
        public TextView nickname;
        public TextView car_no;
        public TextView tv_gender;
        public TextView tv_city;
        public Button friend_request;
    }

    private class ButtonClickListener implements android.view.View.OnClickListener {

        /**
         * Keeps the row position and its button so the dialog can update that button and read the
         * matching user after confirmation.
         */
        private Button button;

        private int position;

        public ButtonClickListener(int position, Button button) {
            super();
            this.button = button;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
        	//获得验证信息
        	View mView = LayoutInflater.from(context).inflate(R.layout.activity_friend_verify_message, null);
        	// The verification text is read only when the positive button is pressed; the negative
        	// button has no listener and just dismisses the dialog.
        	final EditText et_message = (EditText)mView.findViewById(R.id.et_message);
        	new AlertDialog.Builder(context)
					.setTitle("验证信息")
					.setView(mView)
					.setPositiveButton(context.getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// The button is relabelled "awaiting verification" and made
									// unclickable before the request is sent; the car id passed is
									// "0".
									button.setText("等待验证");
									button.setClickable(false);
									//发送请求信息
									UserInfo user = list.get(position);
									String targetuserid = user.getId() +  "";
									String message = et_message.getText().toString();
									
									SendRequest(targetuserid, "0", message);
									// Finishes right after the request is queued, and the
									// asynchronous response still toasts through the adapter's
									// context.
									activity.finish();
								}
							})
					.setNegativeButton(context.getResources().getString(R.string.cancel), null)
					.show();
        }

    }

}

/*
 * Builds and sends an image post: the user adds photos from the camera or from ActivityImageGrid,
 * sees them in a grid, types a message, and on send the paths, text, address and visibility flag
 * go to a service started by action name. The static uriList holds the chosen file paths and, with
 * imageName, is saved and restored so a camera result still lands after the activity is rebuilt.
 * The address is shown first from the cached "location" JSON and then replaced by an AMap network
 * fix, which reaches the TextView through handler after one second. Tapping a grid cell previews
 * or adds images, and a long press removes one after confirmation.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.ixvofen.chepm.adapter.GridViewImagePostAdapter;
import com.ixvofen.chepm.bean.LocationBean;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityImagePost extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,AMapLocationListener,AbsListView.OnScrollListener,CompoundButton.OnCheckedChangeListener{
	
	private Button bt_back,bt_post;
	private TextView tv_address;
	private EditText et_message;
	private GridView gv_image;
	private ImageView iv_pic_select;
	/**
	 * Absolute file paths of the selected images, in grid order; it is cast to ArrayList when put
	 * into bundles, which holds because it is only ever assigned new ArrayList instances.
	 */
	public static List<String> uriList;
	private GridViewImagePostAdapter adapter;
	private final static int TAKE_PICTURE = 111;
	private final static int PHOTO_ALBUM = 999;
	private final static int UPDATE_LOCATION = 222;
	private String fileName;
	/**
	 * File name the camera was told to write into the external storage root; the TAKE_PICTURE
	 * result rebuilds the full path from it, so it must survive activity recreation.
	 */
	private String imageName;
	private int mFirstVisibleItem,mVisibleItemCount;
	private boolean isFirstEnter =true;
	private CheckBox cb_public;
	/**
	 * Sent to the service as "postPublic": 1 while cb_public is unchecked (the default), 0 once it
	 * is checked.
	 */
	private int postPublic =1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content view is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_post);
		
		// Each creation starts with an empty list; onRestoreInstanceState later adds the saved
		// paths into this same instance.
		uriList = new ArrayList<String>();
		
		initView();
		initPosition();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are needed to finish a pending camera capture if the system destroys the
		// activity while the camera app is in front.
		outState.putString("imageName", imageName);
		outState.putStringArrayList("uriList", (ArrayList<String>) uriList);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { // 相机返回前页面被重建：所拍照片名与已选图片
		super.onRestoreInstanceState(savedInstanceState);
		imageName = savedInstanceState.getString("imageName");
		uriList.addAll(savedInstanceState.getStringArrayList("uriList"));
		// The grid replaces the placeholder image only when restored paths exist; otherwise the
		// layout's default visibility stays.
		if (uriList.size() > 0) {
			gv_image.setVisibility(View.VISIBLE);
			iv_pic_select.setVisibility(View.GONE);
			adapter = new GridViewImagePostAdapter(getApplicationContext(), uriList, gv_image);
			gv_image.setAdapter(adapter);
		}
	}
	
	private void initData(){
		uriList.addAll(getIntent().getExtras().getStringArrayList("data"));
		if(uriList !=null){
			adapter = new GridViewImagePostAdapter(getApplicationContext(), uriList,gv_image);
			gv_image.setAdapter(adapter);
		}
	}
	
	
	private void initView() {
		cb_public = (CheckBox)findViewById(R.id.cb_public);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_post = (Button) findViewById(R.id.bt_post);
		tv_address = (TextView) findViewById(R.id.tv_address);
		et_message = (EditText) findViewById(R.id.et_message);
		iv_pic_select = (ImageView) findViewById(R.id.iv_pic_select);
		gv_image = (GridView) findViewById(R.id.gv_image);
		gv_image.setOnItemClickListener(this);
		gv_image.setOnItemLongClickListener(this);
		gv_image.setOnScrollListener(this);
		
		cb_public.setOnCheckedChangeListener(this);
		bt_back.setOnClickListener(this);
		bt_post.setOnClickListener(this);
		iv_pic_select.setOnClickListener(this);
	}

	private void initPosition() {
		// The cached address is shown at once so the field is not blank while the network fix is
		// pending.
		String position = ACache.get(getApplicationContext()).getAsString("location");
		if(position!=null&&position.length()>0){
			LocationBean mPosition = JSON.parseObject(position, LocationBean.class);
			tv_address.setText(mPosition.getAddress());
		}
		LocationManagerProxy mLocationManagerProxy = LocationManagerProxy.getInstance(getApplicationContext());  
		// Results come back to this activity through onLocationChanged(AMapLocation).
		mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.bt_back:
			finish();
			break;
		case R.id.iv_pic_select:
			getPicMode();
			break;
		case R.id.bt_post:
			String content = et_message.getText().toString().trim();
			String address = tv_address.getText().toString().trim();
			// The service is addressed by action, and setPackage limits the match to this app,
			// which Android requires before it will start a service from an implicit intent.
			Intent intent = new Intent("com.ixvofen.chepm.service.PostImageService");
			intent.setPackage(getPackageName());
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("uriList", (ArrayList<String>) uriList);
			if(StringUtils.isEmpty(content)){
				content = "";
			}
			if(StringUtils.isEmpty(address)){
				address ="";
			}
			bundle.putString("content", content);
			bundle.putString("address", address);
			bundle.putInt("postPublic", postPublic);
			intent.putExtras(bundle);
			startService(intent);
			// The activity closes right after handing off; the upload itself runs in the service.
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		// EXTRA_OUTPUT made the camera write to imageName in the external storage root, so the
		// path is rebuilt from that field; the contains check keeps it from being listed twice.
		case TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String fileName = "ChePM"+System.currentTimeMillis()+".jpg";
				Uri imageUri =Uri.fromFile(new File(Environment.getExternalStorageDirectory(),fileName));
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				
				if(!uriList.contains(Environment.getExternalStorageDirectory()+"/"+imageName)){
					uriList.add(Environment.getExternalStorageDirectory()+"/"+imageName);//添加到gridview中
				}
				
				// Whenever at least one path exists, the grid is shown and the single pick
				// placeholder hidden; an empty list reverses this.
				if(uriList.size()>0){
					gv_image.setVisibility(View.VISIBLE);
					iv_pic_select.setVisibility(View.GONE);
				}else{
					gv_image.setVisibility(View.GONE);
					iv_pic_select.setVisibility(View.VISIBLE);
				}

				adapter = new GridViewImagePostAdapter(getApplicationContext(), uriList,gv_image);
				gv_image.setAdapter(adapter);
			}
			break;
		// The album screen returns its picks as the "data" string list, which is appended to the
		// current selection.
		case PHOTO_ALBUM:
			if(data !=null){
				if(uriList !=null){
					if(uriList.size()==0){
						iv_pic_select.setVisibility(View.VISIBLE);
						uriList.addAll(data.getExtras().getStringArrayList("data"));
					}else{
						uriList.addAll(data.getExtras().getStringArrayList("data"));
					}
				}else{
					uriList = new ArrayList<String>();
					uriList.addAll(data.getExtras().getStringArrayList("data"));
				}
				
				if(uriList.size()>0){
					gv_image.setVisibility(View.VISIBLE);
					iv_pic_select.setVisibility(View.GONE);
				}else{
					gv_image.setVisibility(View.GONE);
					iv_pic_select.setVisibility(View.VISIBLE);
				}
				adapter = new GridViewImagePostAdapter(getApplicationContext(), uriList,gv_image);
				gv_image.setAdapter(adapter);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A two-item dialog whose choice is matched by label text. Camera creates a name such as
	 * "ChePM<millis>.jpg" and asks the camera to save there. Album opens ActivityImageGrid with
	 * from=2 and waits for PHOTO_ALBUM.
	 */
	private void getPicMode(){
		final String[] arrayType = {"拍照","相册"};
		
		Dialog alertDialog = new AlertDialog.Builder(this).
		        setTitle("拍照方式").
		        setItems(arrayType, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	if(arrayType[which].equals("拍照")){
		            		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    				imageName = "ChePM"+System.currentTimeMillis()+".jpg";
		    				String fileName = imageName+"";
		    				Uri imageUri =Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
		    				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		    		        startActivityForResult(openCameraIntent, TAKE_PICTURE);
		            	}else if(arrayType[which].equals("相册")){
		            		Intent picIntent = new Intent(ActivityImagePost.this,ActivityImageGrid.class);
		            		picIntent.putExtra("from", 2);
		            		startActivityForResult(picIntent,PHOTO_ALBUM);
		            	}
		            	
		            }
		        }).
		        create();
		alertDialog.show();
	}

	/**
	 * Joins the paths with commas, drops the trailing comma and splits again to get an array for
	 * the pager. For example, "/a.jpg" and "/b.jpg" become "/a.jpg,/b.jpg," and then ["/a.jpg",
	 * "/b.jpg"]. A position equal to uriList.size(), one past the last image, opens the picker
	 * instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		String imageStrs = "";
		for(int i=0;i<uriList.size();i++){
			imageStrs+=uriList.get(i)+",";
		}
		if(imageStrs!=null){
			if(position!=uriList.size()){
				String evidence[] = imageStrs.substring(0,imageStrs.length()-1).split(",");
				
				Intent intent = new Intent(getApplicationContext(),ActivityViewPagerPost.class);
				intent.putExtra("data", evidence);
				intent.putExtra("position", position);
				startActivity(intent);
			}else{
				getPicMode();
			}
		}
		
	}

	/**
	 * Only cells inside the list offer removal. Once the last image is removed, the grid adapter
	 * is cleared and the placeholder comes back. Returning true consumes the press so no item
	 * click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		if(position!=uriList.size()){
			new AlertDialog.Builder(this)
			 .setTitle(getResources().getString(R.string.remove_image_title))  
			 .setMessage(getResources().getString(R.string.remove_image_content))  
			 .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							uriList.remove(position);
							adapter.notifyDataSetChanged();
							if(uriList.size()==0){
								gv_image.setAdapter(null);
								iv_pic_select.setVisibility(View.VISIBLE);
							}
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
		}
		return true;
	}

	/**
	 * These plain LocationListener callbacks come with AMapLocationListener and do nothing; only
	 * the AMapLocation overload updates the address.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Error code 0 means a valid fix. The address is cut at the first "靠近" and only the part
		// before it is kept, so "A路1号靠近B" shows "A路1号"; the text is posted with a one-second
		// delay.
		if(amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0){  
			String address  = amapLocation.getAddress().split("靠近")[0];
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_LOCATION;
			msg.obj = address;
			handler.sendMessageDelayed(msg, 1000);
        	
        }
	}
	
	/**
	 * Created as a field of the activity, so handleMessage runs on the main thread where
	 * tv_address may be touched.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case UPDATE_LOCATION:
				String address = (String) msg.obj;
				tv_address.setText(address);
				break;
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
	    mVisibleItemCount = visibleItemCount;
	    if(isFirstEnter && totalItemCount>0){ 
	    	isFirstEnter = false;
	    }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if(isChecked){
			postPublic = 0;
		}else{
			postPublic = 1;
		}
	}

}

/*
 * Image picker that queries the media store for JPEG, PNG and GIF files on a worker thread and
 * groups their paths by parent folder name. The worker then posts a message to the handler, which
 * fills the all-images grid or the folder list. Opening the folder popup for the first time starts
 * a second scan, and tapping a folder swaps the grid adapter to that folder's paths. Selections
 * are kept in the current adapter and copied into two static collections that onCreate resets.
 * Confirm sends the selected paths either to ActivityImagePost or back to the caller as a result.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvofen.chepm.adapter.ImageGroupChildAdapter;
import com.ixvofen.chepm.adapter.ImageListAdapter;
import com.ixvofen.chepm.bean.ImageFolderBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivityImageGrid extends Activity implements View.OnClickListener {
	private GridView mGridView;
	private RelativeLayout rl_bottom_menu;
	private Button bt_back, bt_find_by_folder, bt_cancel, bt_confirm;
	private TextView tv_title;
	private ProgressDialog mProgressDialog;
	private PopupWindow popup;
	private ImageListAdapter mAdapter;
	private ListView mListView;
	// 按父文件夹名分组的图片路径
	private HashMap<String, List<String>> mGroupMap = new HashMap<String, List<String>>();
	private List<ImageFolderBean> folderList = new ArrayList<ImageFolderBean>();
	private List<String> list;
	List<String> pathList;
	/**
	 * What values the worker posts: SCAN_OK after a folder scan, UPDATE_SUCCESS after the initial
	 * all-images scan.
	 */
	private static final int SCAN_OK = 122, UPDATE_SUCCESS = 123;
	private ImageGroupChildAdapter adapter;
	// 上一次选择的文件夹
	private String lastFolder = "所有图片";
	// 用于收集各文件夹中所选的数据
	public static Map<String, List<String>> folderImages;
	// 用于收集所有已选的数据
	public static List<String> selectImageList;
	/**
	 * Caller mode read from the "from" extra: 1 means ActivityChePMPost, 2 means
	 * ActivityImagePost, anything else (default 0) means no caller list.
	 */
	private int from;
	private boolean fromImagePost = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_child_show);
		// Only the presence of "do" matters, not its value; it routes confirm to start
		// ActivityImagePost instead of returning a result.
		if (getIntent().hasExtra("do")) {
			fromImagePost = true;
		}
		if (getIntent().hasExtra("from")) {
			from = getIntent().getIntExtra("from", 0);
		}
		// The static collections are replaced on every creation, so selections from an earlier
		// picker instance are not carried over.
		selectImageList = new ArrayList<String>();
		folderImages = new HashMap<String, List<String>>();
		switch (from) {
		case 1:
			// The caller's already-attached list is stored under the key "uri" alongside the
			// per-folder selections.
			folderImages.put("uri", ActivityChePMPost.uriList);
			break;
		case 2:
			folderImages.put("uri", ActivityImagePost.uriList);
			break;
		default:
			break;
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		pathList = new ArrayList<String>();
		mGridView = (GridView) findViewById(R.id.child_grid);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(this);
		bt_confirm = (Button) findViewById(R.id.bt_confirm);
		bt_confirm.setOnClickListener(this);
		rl_bottom_menu = (RelativeLayout) findViewById(R.id.rl_bottom_menu);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		bt_find_by_folder = (Button) findViewById(R.id.bt_find_by_folder);
		bt_find_by_folder.setOnClickListener(this);
		// Passing false shows the loading dialog and makes the worker post UPDATE_SUCCESS, which
		// fills the grid with every image.
		getImages(false);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// 加载文件夹列表
			case SCAN_OK:
				// The progress dialog being dismissed here is the one opened by the initial load.
				mProgressDialog.dismiss();
				mAdapter = new ImageListAdapter(getApplicationContext(),
						folderList = subGroupOfImage(mGroupMap), mListView);
				mListView.setAdapter(mAdapter);
				break;
			// 加载全部图片
			case UPDATE_SUCCESS:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				adapter = new ImageGroupChildAdapter(getApplicationContext(),
						pathList, mGridView, from);
				// The count includes images the caller already holds, e.g. 2 selected here plus 3
				// in ActivityChePMPost.uriList shows "确定(5)".
				int size = 0;
				switch (from) {
				case 1:
					size = adapter.getSelectItems().size() + ActivityChePMPost.uriList.size();
					break;
				case 2:
					size = adapter.getSelectItems().size() + ActivityImagePost.uriList.size();
					break;
				default:
					size = adapter.getSelectItems().size();
					break;
				}
				// 初始化按钮的文本
				if (size > 0) {
					String showString = String.format(
							getString(R.string.confirm_images), size);
					bt_confirm.setText("确定(" + size + ")");
					bt_confirm
							.setTextColor(getResources().getColor(R.color.orange));
					bt_confirm.setClickable(true);
				} else {
					bt_confirm.setText(getString(R.string.confirm));
					bt_confirm.setTextColor(getResources().getColor(R.color.gray));
					bt_confirm.setClickable(false);
				}

				mGridView.setAdapter(adapter);
				adapter.setOnCheckBoxClickListener(new ImageGroupChildAdapter.OnCheckBoxClickListener() {
					@Override
					public void onCheckBoxCheck() {
						// Unlike the initial count, this one covers only the current adapter's
						// selection, without the caller's list.
						int size = adapter.getSelectItems().size();
						if (size > 0) {
							String showString = String.format(
									getString(R.string.confirm_images), size);
							bt_confirm.setText("确定(" + size + ")");
							bt_confirm.setTextColor(getResources().getColor(
									R.color.orange));
							bt_confirm.setClickable(true);
						} else {
							bt_confirm.setText(getString(R.string.confirm));
							bt_confirm.setTextColor(getResources().getColor(
									R.color.gray));
							bt_confirm.setClickable(false);
						}
					}
				});
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Turns the folder map into list rows, each holding the folder name, image count and first
	 * path as its cover, then puts an "所有图片" row covering every path at index 0.
	 */
	private List<ImageFolderBean> subGroupOfImage(
			HashMap<String, List<String>> mGroupMap) {
		// No images (the map then holds only the empty "所有图片" list) yields null instead of an empty list.
		if (pathList.size() == 0) {
			return null;
		}
		List<ImageFolderBean> list = new ArrayList<ImageFolderBean>();
		Iterator<Map.Entry<String, List<String>>> it = mGroupMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<String>> entry = it.next();
			ImageFolderBean mImageFolderBean = new ImageFolderBean();
			String key = entry.getKey();
			List<String> value = entry.getValue();
			mImageFolderBean.setFolderName(key);
			mImageFolderBean.setImageCounts(value.size());
			// get(0) cannot fail here, because getImages creates each folder list with its first
			// path already added.
			mImageFolderBean.setTopImagePath(value.get(0));
			list.add(mImageFolderBean);
		}
		ImageFolderBean imageFolderBean = new ImageFolderBean();
		imageFolderBean.setFolderName("所有图片");
		imageFolderBean.setImageCounts(pathList.size());
		imageFolderBean.setTopImagePath(pathList.get(0));
		list.add(0, imageFolderBean);
		return list;
	}

	/**
	 * The flag selects the follow-up: false shows a dialog and posts UPDATE_SUCCESS, true posts
	 * SCAN_OK for the folder list.
	 */
	private void getImages(final boolean folder) {
		if (!folder) {
			mProgressDialog = ProgressDialog.show(this, null, "正在加载");
		}

		// Fresh collections are assigned before the thread starts, so the worker fills new
		// objects, and the handler reads them only after the posted message.
		pathList = new ArrayList<String>();
		mGroupMap = new HashMap<String, List<String>>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = ActivityImageGrid.this
						.getContentResolver();
				// 只查询jpeg、png和gif的图片
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						Media.MIME_TYPE + "=? or " + Media.MIME_TYPE + "=? or "
								+ Media.MIME_TYPE + "=?", new String[] {
								"image/jpeg", "image/png", "image/gif" },
						Media.DATE_MODIFIED);
				if (mCursor != null) {
					while (mCursor.moveToNext()) {
						// 获取图片的路径
						String path = mCursor.getString(mCursor
								.getColumnIndex(Media.DATA));
						pathList.add(path);
						// 获取该图片的父路径名
						String parentName = new File(path).getParentFile()
								.getName();
						// 根据父路径名将图片放入到mGruopMap中
						if (!mGroupMap.containsKey(parentName)) {
							List<String> chileList = new ArrayList<String>();
							chileList.add(path);
							mGroupMap.put(parentName, chileList);
						} else {
							List<String> chileList = mGroupMap.get(parentName);
							chileList.add(path);
						}
					}
					// Storing the full list under "所有图片" lets the popup's item click fetch all
					// paths with the same mGroupMap.get lookup used for real folders.
					mGroupMap.put("所有图片", pathList);
					if (!folder) {
						handler.sendEmptyMessage(UPDATE_SUCCESS);
					} else {
						handler.sendEmptyMessage(SCAN_OK);
					}
					mCursor.close();
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open folder popup first and leaves the activity only when no popup is
		// showing.
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The popup and its list are built only once; later calls just show it again, so the folder
	 * scan runs only on the first opening.
	 */
	private void showPopup(View parent) {
		if (popup == null) {
			// 利用layoutInflater获得View
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(
					R.layout.activity_image_show_listview, null);
			mListView = (ListView) view.findViewById(R.id.main_listview);
			// 监听ListView的点击事件
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String folderName = folderList.get(position)
							.getFolderName();
					List<String> childList = mGroupMap.get(folderName);
					tv_title.setText(folderName);

					// The current grid's selection is saved under the previously shown folder
					// before switching; lastFolder starts as "所有图片" to match the initial grid.
					folderImages.put(lastFolder, adapter.getSelectItems());
					Iterator<Map.Entry<String, List<String>>> it = folderImages
							.entrySet().iterator();

					while (it.hasNext()) {
						Map.Entry<String, List<String>> entry = it.next();
					}
					lastFolder = folderName;
					adapter = new ImageGroupChildAdapter(
							getApplicationContext(), childList, mGridView,
							1);
					adapter.setOnCheckBoxClickListener(new ImageGroupChildAdapter.OnCheckBoxClickListener() {

						@Override
						public void onCheckBoxCheck() {
							// New selections are merged into selectImageList without duplicates
							// and with a limit of 9, so with 8 stored and 2 new paths only the
							// first new one is added.
							List<String> pathList = adapter.getSelectItems();
							for (int i = 0; i < pathList.size(); i++) {
								if (!selectImageList.contains(pathList.get(i))) {
									if (selectImageList.size() < 9) {
										selectImageList.add(pathList.get(i));
									}
								}
							}

							int size = adapter.getSelectItems().size();
							if (size > 0) {
								String showString = String.format(
										getString(R.string.confirm_images),
										size);
								bt_confirm.setText("确定(" + size + ")");
								bt_confirm.setTextColor(getResources().getColor(
										R.color.orange));
								bt_confirm.setClickable(true);
							} else {
								bt_confirm.setText(getString(R.string.confirm));
								bt_confirm.setTextColor(getResources().getColor(
										R.color.gray));
								bt_confirm.setClickable(false);
							}
						}
					});
					mGridView.setAdapter(adapter);

					popup.dismiss();
				}
			});
			// The scan starts after mListView exists, because the SCAN_OK branch sets the folder
			// adapter on it.
			getImages(true);
			popup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, true);
			popup.setAnimationStyle(R.style.PopupAnimation_bottom);
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);
			// Restores full window opacity whenever the popup closes, however it was dismissed.
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams lp = getWindow()
							.getAttributes();
					lp.alpha = 1.0f;
					getWindow().setAttributes(lp);
				}
			});
			// A background drawable is what lets PopupWindow receive outside touches and back
			// presses so that it can dismiss itself.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// A touch outside the popup closes it and consumes the event.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popup.dismiss();
						return true;
					}
					return false;
				}
			});

		}
		if (!popup.isShowing()) {
			// Anchored to the bottom of the window, raised 100 pixels.
			popup.showAtLocation(parent, Gravity.BOTTOM, 0, 100);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_cancel:
			finish();
			break;
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_find_by_folder:
			if (popup == null) {
				System.out.println("popup == null");
			} else {
				System.out.println("popup != null");
				if (popup.isShowing()) {
					System.out.println("popup isShowing");
				} else {
					System.out.println("popup isNotShoing");
				}
			}
			// The folder button toggles: it closes the popup if it is showing, and otherwise
			// builds or shows it.
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
				System.out.println("dismiss popupWindow");
			} else {
				System.out.println("show popupWindow");

				showPopup(v);
			}
			break;
		case R.id.bt_confirm:
			// Only the current adapter's selection is sent, and nothing happens when it is empty.
			int size = adapter.getSelectItems().size();
			if (size > 0) {
				if (fromImagePost) {
					Intent intent = new Intent(this, ActivityImagePost.class);
					ArrayList<String> list = (ArrayList<String>) adapter
							.getSelectItems();
					intent.putStringArrayListExtra("data", list);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, ActivityChePMPost.class);
					ArrayList<String> list = (ArrayList<String>) adapter
							.getSelectItems();
					intent.putStringArrayListExtra("data", list);
					// Result code 123 carries the paths under "data" back to the activity that
					// started this one.
					setResult(123, intent);
				}
				finish();
			}
			break;
		default:
			break;
		}
	}
}

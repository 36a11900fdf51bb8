/*
 * Shows the image at the path given in the imageUri extra inside a square crop view and lets the
 * user rotate it in 90-degree steps. On select, it writes the cropped area back over that same
 * file as a JPEG and returns the path as the imgPath result. onCreate fills the crop view before
 * initView wires the three buttons to onClick.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.ixvofen.chepm.utils.NativeImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityPictureRotate extends Activity implements
		View.OnClickListener {
	
	// view
	private Button bt_back;
	private CropImageView cv_image;
	private TextView tv_select;
	private TextView tv_rotate;
	
	// data
	private String imageUri;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cropper_test);
		
		imageUri = getIntent().getStringExtra("imageUri");// 获取传递过来的 imageUri
		cv_image = (CropImageView) this.findViewById(R.id.cv_image);// 初始化 CropImageView
		
		// The loader's returned bitmap and its callback bitmap both go to the crop view, so the
		// image appears whichever way it is delivered; a null from either is skipped.
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(imageUri, new NativeImageLoader.NativeImageCallBack() {
			@Override
			public void onImageLoader(Bitmap bitmap, String path) {
				if (bitmap != null)
					cv_image.setImageBitmap(bitmap);
			}
		});
		
		if (bitmap!=null)
			cv_image.setImageBitmap(bitmap);// 设置 cropImageView 的图片
		// After the next three calls the ratio stays fixed at 10:10, which makes the crop box
		// square.
		cv_image.setAspectRatio(10, 10);
		cv_image.setFixedAspectRatio(false);// 设置为自由模式
		cv_image.setGuidelines(1);// 设置九宫格 显示模式
		cv_image.setFixedAspectRatio(true);
		initView();
	}
	
	private void initView() { // 初始化 View
		
		bt_back = (Button) this.findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		
		tv_rotate = (TextView)this.findViewById(R.id.tv_rotate);
		tv_rotate.setOnClickListener(this);
		
		tv_select = (TextView)this.findViewById(R.id.tv_select);
		tv_select.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) { // id 判断
		 		case R.id.bt_back: // 点击离开
		 			finish();
		 		break;
		 		
		 		case R.id.tv_rotate: // 旋转90度
		 			cv_image.rotateImage(90);
		 		break;
		 		
		 		case R.id.tv_select:
		 			Bitmap bitmap = cv_image.getCroppedImage();// 获取裁后图片
		 			// imageUri is used as a file path here, so the cropped JPEG at quality 100
		 			// replaces the original file's contents.
		 			File file = new File(imageUri);// 处理图片
					try {
						BufferedOutputStream bos = null;
						bos = new BufferedOutputStream(new FileOutputStream(file));
						bitmap.compress(Bitmap.CompressFormat.JPEG,100, bos);
						bos.flush();
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		 			// The returned path is the same one that was received, so the caller reloads
		 			// the same file, now cropped.
		 			setResult(RESULT_OK, new Intent().putExtra("imgPath", imageUri));
		 			finish();
		 		break;
		 		
				default:
		 		break;
		}
	}

}

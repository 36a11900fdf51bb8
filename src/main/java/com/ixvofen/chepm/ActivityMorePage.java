/*
 * Opens a web page inside a WebView, with a title bar, a load progress bar and back and close
 * buttons. The "from" extra picks what to load. "timeLine" loads the bare url. "traffic" loads the
 * url with userid and device query parameters and shows a city button. With no source, the same
 * query form is loaded. Picking a city opens the city selector, and its result loads a static
 * traffic map for that location. Page script can call web.login(), which sets the LOGIN result and
 * closes the page. Downloads are handed to another app through ACTION_VIEW.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.support.debug.AppLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 更多，扩展功能网页
 */
@SuppressLint("SetJavaScriptEnabled")
public class ActivityMorePage extends Activity implements View.OnClickListener {

	private WebView more_webView;
	private Button bt_add;
	private Button bt_back;
	private Button bt_close;
	private TextView title;
	private String mTitle;
	private ProgressBar bar;
	/**
	 * CITY_SELECT is a request code for the city selector, while LOGIN is returned as a result
	 * code to whoever started this page.
	 */
	public static final int CITY_SELECT = 0x0001;
	public static final int LOGIN = 0x1102; // 登录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_web);
		initView();
		// initView must run first because initData uses the views it looks up.
		initData();

	}
	private String url;

	@SuppressLint("JavascriptInterface")
	private void initData() {
		mTitle = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		AppLogger.i(" ------ 返回的 url : " + url);

		if (getIntent().hasExtra("")) {
			bt_add.setVisibility(View.VISIBLE);
		} else {
			bt_add.setVisibility(View.GONE);
		}
		title.setText(mTitle);
		WebSettings webSetting = more_webView.getSettings();
		int userid = AppConfig.getUid(AppConfig
				.getSharedPreferences(getApplicationContext()));
		// For example, uid 42 gives url + "?userid=42&device=android".
		String mUrl = url + "?userid=" + userid + "&device=android";
		more_webView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides once loading reaches 100 and otherwise shows the current
				// percentage.
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
				} else {
					if (View.INVISIBLE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		more_webView.setWebViewClient(new WebViewClient() {

			// Returning true after loading the link here keeps every navigation inside this
			// WebView instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});

		// A "from" value other than "timeLine" or "traffic" loads no page at all.
		if (getIntent().hasExtra("from")) { // 是否有来源
			if (getIntent().getStringExtra("from").equals("timeLine")) { // 时间轴
				more_webView.loadUrl(url);
			} else if (getIntent().getStringExtra("from").equals("traffic")) { // 实时路况
				more_webView.loadUrl(mUrl);
				bt_add.setVisibility(View.VISIBLE);

				// 地址切换
				bt_add.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), ActivityCitySelector.class);
						startActivityForResult(intent, CITY_SELECT);
					}
				});
				String city = getIntent().getStringExtra("city"); // 当前城市
			}
		} else {
			more_webView.loadUrl(mUrl);
		}

		webSetting.setJavaScriptEnabled(true);
		webSetting.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 4.2 起页面只能调用 @JavascriptInterface 方法
			// Page script reaches this activity as the object "web". Below API 17 no bridge is
			// added, so web.login() is unavailable there.
			more_webView.addJavascriptInterface(this, "web");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CITY_SELECT:
			// The result data is null when the selector returns nothing, and then the current page
			// stays. resultCode itself is not checked.
			if (data != null) {
				String lat = data.getStringExtra("lat");
				String lng = data.getStringExtra("lng");
				// The location is formatted as "lng,lat", so lat "39.9" and lng "116.4" give
				// location=116.4,39.9, at zoom 10 with the traffic layer on.
				String mUrl = String
						.format("http://restapi.amap.com/v3/staticmap?location=%1$s&zoom=10&size=720*540&key=YOUR_AMAP_KEY&traffic=1",
								lng + "," + lat);
				AppLogger.i(mUrl);
				more_webView.loadUrl(mUrl);
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// pauseTimers affects every WebView in the process, which is why onResume always calls
		// resumeTimers.
		more_webView.pauseTimers();
		if (isFinishing()) {
			// Loading a blank page when finishing stops the current page from running any further.
			more_webView.loadUrl("about:blank");
		}

		callHiddenWebViewMethod("onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		more_webView.resumeTimers();
		callHiddenWebViewMethod("onResume");
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. If a method is missing
	 * or fails, that is logged and not thrown, so the lifecycle calls never crash here.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (more_webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(more_webView);
			} catch (NoSuchMethodException e) {
				Log.i("MORE_PAGE", "No such method: " + name, e);
			} catch (IllegalAccessException e) {
				Log.i("MORE_PAGE", "Illegal Access: " + name, e);
			} catch (InvocationTargetException e) {
				Log.i("MORE_PAGE", "Invocation Target Exception: " + name, e);
			}
		}
	}

	@JavascriptInterface
	public void login() {
		setResult(LOGIN);
		finish();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.tv_title);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_add = (Button) findViewById(R.id.bt_add);
		bt_close = (Button) findViewById(R.id.bt_close);
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		more_webView = (WebView) findViewById(R.id.wv_more);
		more_webView.setDownloadListener(new MyWebViewDownLoadListener());

		bt_add.setOnClickListener(this);
		bt_close.setOnClickListener(this);
		bt_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			// The back button walks the page's history first and closes the activity only when
			// there is nothing left to go back to.
			if (more_webView.canGoBack()) {
				more_webView.goBack();
			} else {
				this.finish();
			}
			break;
		case R.id.bt_close:
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Hardware back behaves like the back button and steps through web history before leaving.
		if (more_webView.canGoBack()) {
			more_webView.goBack();
		} else {
			this.finish();
			super.onBackPressed();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download URL is handed to whichever app handles ACTION_VIEW. startActivity
			// throws ActivityNotFoundException if none does.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		}
	}

	private class MyWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}

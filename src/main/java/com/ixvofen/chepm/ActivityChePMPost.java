/*
 * Runs the form for posting a vehicle report: a plate with a province prefix, type, date, address,
 * description, car type and colour, brand and photos. onCreate builds the views, asks AMap for one
 * network location fix, and refills the form from a JSON draft kept in ACache under "chepmPost".
 * onPause, onStop and onSaveInstanceState rebuild that draft from the views through getEditChePM.
 * Submitting with no photos sends an HTTP POST. The response then comes back through the Handler,
 * and local broadcasts announce the new item. Submitting with photos passes every field to a
 * background service in an Intent and finishes the activity.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.ixvofen.chepm.adapter.GridViewAdapter;
import com.ixvofen.chepm.adapter.ProvinceAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.LocationBean;
import com.ixvofen.chepm.bean.TimeLine;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.AllCapTransformationMethod;
import com.ixvofen.chepm.utils.BroadCastUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.GridViewNoScroll;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车品发布界面
 * 
 */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale", "HandlerLeak" })
public class ActivityChePMPost extends BaseActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AMapLocationListener {
    // File paths of the chosen images. The grid adapter is given this same list. It is replaced on
    // each onCreate, by a restored draft and by clearView, and it is appended to by the album and
    // camera results.
    public static List<String> uriList;
    private TextView tv_post_pic;
    private Button bt_add;
    private Button bt_back;
    private Button bt_auto;
    private EditText et_address;
    private EditText et_chepm_describe;
    private EditText et_plate;
    private EditText et_brand;
    private RadioGroup rg_car_type;
    private RadioGroup rg_car_color;
    // Filled from the AMap fix in the Handler, or from the cached "location" JSON at submit time.
    // If neither has arrived, the posted values stay at 0.0.
    private double lat, lng;
    private String address;
    private String carinfo;
    private String car_no;
    private TextView tv_city;
    private String carType;
    private String carColor;
    private GridViewNoScroll gridView;
    private GridViewNoScroll grid_city;
    private ImageView iv_pic_select;
    private String chePM_describe;
    private PopupWindow popup;
    private List<String> cityList;
    private String type;
    // Read from preferences at submit time. -1 is treated as not logged in and stops the post.
    private int uid;
    private TextView tv_date;
    // Sent as "eventdate". It comes from the date label, or falls back to the submit timestamp
    // when the label is empty.
    private String eventDate;
    private TextView tv_chepm_type;
    private ChePM chepm;
    private GridViewAdapter adapter;
    // Name of the file the camera writes to. It is kept across instance-state saves so the
    // TAKE_PICTURE result can rebuild the same path even if the activity was recreated meanwhile.
    private String imageName;
    private LinearLayout ll_date;
    private LinearLayout ll_chepm_type;
    private InputMethodManager manager;
    private RelativeLayout rl_brand_select;
    // The first four values below are request codes for startActivityForResult. The three UPDATE_
    // values are Handler message codes. All seven are distinct.
    private static final int PHOTO_ALBUM = 123;
    private static final int TAKE_PICTURE = 126;
    private static final int UPDATE_SUCCESS = 122;
    private static final int OFFENCE_TYPE = 121;
    private static final int BRAND_TYPE = 120;
    private static final int UPDATE_LOCATION = 128;
    private static final int UPDATE_FAILURE = 130;

    private ProgressDialog mProgressDialog;
    private ACache mCache;
    private ImageView iv_add_brand;
    // Brand chosen in the brand selector. It stays 0 when no brand was picked or the result had no
    // "brandId".
    private int brand_id;
    // City code from this session's AMap fix. When empty, submits use the "city_code" cached by an
    // earlier fix.
    private String cityCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chepm_post);
        mCache = ACache.get(getApplicationContext());
        // Starts empty on every creation; initChepmCache may swap in the draft's photo list.
        uriList = new ArrayList<String>();
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // initView has to run before initChepmCache, because the draft is written straight into
        // these views.
        initView();
        initPosition();
        initChepmCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initPosition() {
        LocationManagerProxy mLocationManagerProxy = LocationManagerProxy.getInstance(getApplicationContext());
        // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
        // 注意设置合适的定位时间的间隔，并且在合适时间调用removeUpdates()方法来取消定位请求
        // 在定位结束后，在合适的生命周期调用destroy()方法
        // 其中如果间隔时间为-1，则定位只定一次
        mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
    }

    // Restores the draft written by getEditChePM. A missing or empty cache entry leaves the
    // defaults that initView set.
    private void initChepmCache() {
        String chepmStr = mCache.getAsString("chepmPost");
        if (chepmStr != null && chepmStr.length() > 0) {
            chepm = JSON.parseObject(chepmStr, ChePM.class);
            tv_city.setText(chepm.getCity());
            et_brand.setHint("输入或从右侧选择车牌");
            // An empty stored type shows the placeholder text, which the submit paths later turn
            // back into an empty string.
            tv_chepm_type.setText(chepm.getType().equals("") ? "选择车品类型" : chepm.getType());
            if (chepm.getDateadd().equals("")) {
                /* 加载系统当前时间 */
                Calendar cal = Calendar.getInstance();
                tv_date.setText(StringUtils.toDateString(cal.getTime()));
            } else {
                tv_date.setText(chepm.getDateadd());
            }
            et_address.setText(chepm.getAddress());
            et_chepm_describe.setText(chepm.getDetail());
            et_plate.setText(chepm.getCar_no());
            // Matches the same five labels that onCheckedChanged stores. Calling check() fires
            // onCheckedChanged, which sets carType again and shows or hides the colour and brand
            // rows.
            String carType = chepm.getCar_type();
            if (carType.equals("汽车")) {
                rg_car_type.check(R.id.rb_car);
            } else if (carType.equals("公交车")) {
                rg_car_type.check(R.id.rb_bus);
            } else if (carType.equals("出租车")) {
                rg_car_type.check(R.id.rb_texi);
            } else if (carType.equals("大型车")) {
                rg_car_type.check(R.id.rb_truck);
            } else if (carType.equals("其他")) {
                rg_car_type.check(R.id.rb_other);
            }

            // A draft with photos shows the grid and hides the "add picture" prompt, as a fresh
            // album pick would.
            List<String> mUriList = chepm.getUriList();
            if (mUriList != null && mUriList.size() > 0) {
                uriList = mUriList;
                gridView.setVisibility(View.VISIBLE);
                adapter = new GridViewAdapter(getApplicationContext(), mUriList, gridView);
                gridView.setAdapter(adapter);
                iv_pic_select.setVisibility(View.GONE);
                tv_post_pic.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        // Both onPause and onStop write the draft. Each write overwrites the same cache key, so
        // running twice leaves the same result.
        chepmStr2Cache();
        super.onPause();
    }

    @Override
    protected void onStop() {
        chepmStr2Cache();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        // Reloads the draft into the chepm field only. The views keep whatever they already show.
        String chePMStr = mCache.getAsString("chepmPost");
        if (chePMStr != null) {
            chepm = JSON.parseObject(chePMStr, ChePM.class);
        }
        super.onRestart();
    }

    /* 当切换程序时将数据存入本地缓存 */
    private void chepmStr2Cache() {
        getEditChePM();
    }

    // Builds a new ChePM from the current view contents and the car type and colour fields, stores
    // it as JSON under "chepmPost", and returns it. If the description view is missing, the last
    // chePM_describe value is kept.
    private ChePM getEditChePM() {
        chepm = new ChePM();
        if (et_chepm_describe != null) {
            chePM_describe = et_chepm_describe.getText().toString();
        }
        address = et_address.getText().toString();
        String type = tv_chepm_type.getText().toString();
        String carinfo = et_brand.getText().toString();
        String city = tv_city.getText().toString();
        String carno = et_plate.getText().toString();
        chepm.setUser_id(AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
        chepm.setCity(city);
        chepm.setAddress(address);
        chepm.setCar_no(carno);
        chepm.setDateadd(tv_date.getText().toString());
        chepm.setDetail(chePM_describe);
        chepm.setType(type != null ? type : "");
        chepm.setCar_color(carColor != null ? carColor : "");
        // The brand field's placeholder value is stored as empty, so a restored draft does not
        // show it as real text.
        chepm.setCar_info(carinfo.equals("选填") ? "" : carinfo);
        chepm.setCar_color(carColor != null ? carColor : "");
        chepm.setCar_type(carType != null ? carType : "");
        // The photo list goes into the draft, so paths picked before a pause or restart survive
        // through the cache.
        chepm.setUriList(uriList);
        String chepmStr = JSON.toJSONString(chepm);
        mCache.put("chepmPost", chepmStr);

        return chepm;
    }

    // Resets the form after a successful direct post. The plate prefix falls back to the last
    // chosen one in "car_city", and to a fixed default when nothing is cached.
    private void clearView() {
        et_chepm_describe.setText("");
        tv_date.setText("");
        et_address.setText("");
        tv_chepm_type.setText("选择车品类型");
        et_brand.setHint("输入或从右侧选择车牌");
        String carCityStr = mCache.getAsString("car_city");
        if (!StringUtils.isEmpty(carCityStr)) {
            tv_city.setText(carCityStr);
        } else {
            tv_city.setText("京");
        }
        et_plate.setText("");
        carType = "";
        carColor = "";
        // Assigns a new list instead of clearing the old one, so an adapter still holding the old
        // list is not changed by this.
        uriList = new ArrayList<String>();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Refreshes both the cache draft and the chepm field before the field is placed in the
        // Bundle.
        getEditChePM();
        outState.putSerializable("chePM", chepm);
        outState.putString("imageName", imageName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the fields are restored here; the views rely on their own saved state.
        chepm = (ChePM) savedInstanceState.getSerializable("chePM");
        imageName = savedInstanceState.getString("imageName"); // 相机返回前页面被重建
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Finds the views and wires listeners. Most clicks go to onClick, grid clicks to onItemClick
    // and onItemLongClick, and radio changes to onCheckedChanged.
    private void initView() {
        bt_add = (Button) findViewById(R.id.bt_add);
        tv_city = (TextView) findViewById(R.id.tv_city);
        rl_brand_select = (RelativeLayout) findViewById(R.id.rl_brand_select);
        et_brand = (EditText) findViewById(R.id.et_brand);
        et_plate = (EditText) findViewById(R.id.et_plate);
        et_address = (EditText) findViewById(R.id.et_address);
        bt_auto = (Button) findViewById(R.id.bt_auto);
        bt_auto.setOnClickListener(this);
        et_chepm_describe = (EditText) findViewById(R.id.et_chepm_describe);
        rg_car_type = (RadioGroup) findViewById(R.id.rg_car_type);
        rg_car_type.setOnCheckedChangeListener(this);
        rg_car_color = (RadioGroup) findViewById(R.id.rg_car_color);
        rg_car_color.setOnCheckedChangeListener(this);
        bt_back = (Button) findViewById(R.id.bt_back);
        bt_back.setOnClickListener(this);
        tv_post_pic = (TextView) findViewById(R.id.tv_post_pic);
        iv_pic_select = (ImageView) findViewById(R.id.iv_pic_select);
        iv_pic_select.setOnClickListener(this);
        gridView = (GridViewNoScroll) findViewById(R.id.gridview);
        gridView.setVisibility(View.GONE);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        // A TransformationMethod changes only how the text is displayed. For that reason the
        // submit paths uppercase the raw text themselves.
        et_plate.setTransformationMethod(new AllCapTransformationMethod());
        // Keeps the plate to at most 7 characters. For example, pasting 9 characters shows a
        // toast, sets the text to the first 7 and moves the cursor to the end. That setText fires
        // this callback again with length 7, which passes the check, so it does not loop.
        et_plate.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 7) {
                    UIHelper.ToastMessage(getApplicationContext(), "只能填写7位");
                    s = s.subSequence(0, 7);
                    et_plate.setText(s);
                    et_plate.setSelection(s.length());
                    
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        bt_add.setOnClickListener(this);
        tv_city.setOnClickListener(this);
        tv_date = (TextView) findViewById(R.id.tv_date);
        /* 加载系统当前时间 */
        Calendar cal = Calendar.getInstance();
        // Defaults the event date to today. A restored draft may replace it.
        tv_date.setText(StringUtils.toDateString(cal.getTime()));

        tv_chepm_type = (TextView) findViewById(R.id.tv_chepm_type);
        ll_date = (LinearLayout) findViewById(R.id.ll_date);
        ll_chepm_type = (LinearLayout) findViewById(R.id.ll_chepm_type);

        iv_add_brand = (ImageView) findViewById(R.id.iv_add_brand);
        iv_add_brand.setOnClickListener(this);

        ll_date.setOnClickListener(this);
        ll_chepm_type.setOnClickListener(this);
    }

    // Builds the province-prefix popup on first use and reuses it afterwards. Taps on its grid are
    // handled by the grid_city branch of onItemClick.
    private void showWindow(View parent) {

        if (popup == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.pop_window_city, null);
            grid_city = (GridViewNoScroll) view.findViewById(R.id.grid_city);
            grid_city.setOnItemClickListener(this);

            // Prefix labels come from the R.array.city resource. onItemClick indexes this same
            // list by position.
            cityList = Arrays.asList(getResources().getStringArray(R.array.city));
            ProvinceAdapter cityAdapter = new ProvinceAdapter(getApplicationContext(), cityList);
            grid_city.setAdapter(cityAdapter);
            popup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            popup.setAnimationStyle(R.style.PopupAnimation);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                // 在dismiss中恢复透明度
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                }
            });
            // PopupWindow needs a background drawable for outside touches and the back key to
            // dismiss it on older Android releases.
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    boolean flag = false;
                    // An outside touch dismisses the popup and consumes the event, so nothing
                    // behind the popup reacts to that same touch.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popup.dismiss();
                        flag = true;

                    }
                    return flag; // 这里如果返回true的话，touch事件将被拦截
                                 // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法
                                 // dismiss
                }
            });
        }
        // The guard stops a second tap on the prefix from showing the same window twice.
        if (!popup.isShowing()) {
            popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears any Crouton notices still queued for this activity, such as the one the post
        // callback shows.
        Crouton.cancelAllCroutons();
        super.onDestroy();
    }

    /**
     * 选择日期
     * 
     * @param year
     * @param dayOfMonth
     * @param monthOfYear
     */
    private void showDatePicker(int year, int monthOfYear, int dayOfMonth) {
        // Opens a date dialog and writes the chosen date to the date label as year-month-day, with
        // month and day padded to two digits.
        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            private String date;
            boolean mFired = true; // onDateSet 只回调一次，所选日期即刻取用

            @Override
            public void onDateSet(DatePicker view, int mYear, int mMonthOfYear, int mDayOfMonth) {
                // DatePicker months start at 0, so the pre-increment makes both the string and the
                // later uses 1-based. For example, month index 2 and day 5 give "-03" and "-05".
                String months = "" + ++mMonthOfYear;
                String days = "" + mDayOfMonth;
                String mMonthOfYearStr = months.length() == 1 ? "-0" + mMonthOfYear : "-" + mMonthOfYear;
                String mDayOfMonthStr = days.length() == 1 ? "-0" + mDayOfMonth : "-" + mDayOfMonth;
                date = mYear + mMonthOfYearStr + mDayOfMonthStr;
                if (mFired) {
                    tv_date.setText(date);
                } else {
                    mFired = true;
                }
            }
        }, year, monthOfYear, dayOfMonth);
        datePicker.show();
    }

    @SuppressWarnings("static-access")
    @SuppressLint("DefaultLocale")
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view id; each case sends its result to a different later step.
        switch (view.getId()) {
        case R.id.bt_back:
            finish();
            break;

        case R.id.tv_city:
            // Hides the keyboard first so it does not cover the popup shown at the bottom.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), manager.HIDE_NOT_ALWAYS);
            }
            showWindow(view);
            break;

        case R.id.bt_add:
            address = et_address.getText().toString();
            // The plate is checked for length here, then padded, then joined with the prefix
            // below.
            String carNo = et_plate.getText().toString().toUpperCase();
            int carnoLength = carNo.length();
            // A plate of 4 or 5 characters is padded with "x" up to 6. For example, "AB12" becomes
            // "AB12xx". Plates of 6 or 7 are used as typed, and fewer than 4 are rejected with a
            // toast.
            if (carnoLength >= 4) {
                for (int i = carnoLength; i < 6; i++) {
                    carNo += "x";
                }
            } else {
                UIHelper.ToastMessage(this.getApplicationContext(), "最少输入四位车牌");
                // Leaving the switch here means no request is built and no dialog is shown.
                break;
            }

            car_no = tv_city.getText().toString() + carNo;
            uid = AppConfig.getUid(AppConfig.getSharedPreferences(this.getApplicationContext()));
            // Returning here leaves the form as it is, so the user can log in and submit again.
            if (uid == -1) {
                UIHelper.ToastMessage(getApplicationContext(), "请先登录");
                return;
            }

            // 以当前时间作为发布时间
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Final so the response callback can use it. It also serves as the event date fallback
            // and as the timeline time.
            final String dateStr = format.format(date);

            AsyncHttpClient postClient = new AsyncHttpClient();
            RequestParams chepmParam = new RequestParams();
            chePM_describe = et_chepm_describe.getText().toString();
            address = et_address.getText().toString();
            // An empty address field is replaced by the cached "city" value.
            if(StringUtils.isEmpty(address)){
                address = mCache.getAsString("city");
            }
            String locationStr = mCache.getAsString("location");
            // A cached location overrides any lat and lng that the AMap fix already put in the
            // fields.
            if(!StringUtils.isEmpty(locationStr)){
                LocationBean location = JSON.parseObject(locationStr, LocationBean.class);
                lat = location.getLat();
                lng = location.getLot();
            }
            
            // Without photos the post goes out directly from here. With photos, all the work moves
            // to the upload service.
            if (uriList.size() == 0) {
                // The Handler dismisses this dialog on either UPDATE_SUCCESS or UPDATE_FAILURE.
                mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.posting));
                chepmParam.put("userid", uid + "");
                chepmParam.put("carno", car_no);
                chepmParam.put("chePM_describe", chePM_describe);
                chepmParam.put("address", address);
                chepmParam.put("detail", chePM_describe);
                chepmParam.put("brand_id", brand_id+"");
                chepmParam.put("evidence", "");
                
                // Prefers the city code from this session's fix and otherwise uses the cached one.
                if(StringUtils.isEmpty(cityCode)){
                    String cityCodeCache = mCache.getAsString("city_code");
                    chepmParam.put("area", cityCodeCache);
                } else {
                    chepmParam.put("area", cityCode);
                }
                
                chepmParam.put("lat", ""+lat);
                chepmParam.put("lng", ""+lng);
                String mImei = AppConfig.getSharedPreferences(this.getApplicationContext()).getString("imei", "");
                chepmParam.put("imei",mImei);
                chepmParam.put("public", "1");
                
                // The label is empty after clearView, for example, and the submit timestamp is
                // used instead.
                eventDate = tv_date.getText().toString().trim();
                if (StringUtils.isEmpty(eventDate)) {
                    eventDate = dateStr;
                }
                chepmParam.put("eventdate", eventDate);
                String type = tv_chepm_type.getText().toString();
                String carinfo = et_brand.getText().toString();
                // Turns the placeholder back into an empty type so the label text is never posted
                // as a real type.
                type = type.equals("选择车品类型") ? "" : type;
                chepmParam.put("type", type);
                chepmParam.put("cartype", carType == null ? "" : carType);
                chepmParam.put("carcolor", carColor == null ? "" : carColor);
                chepmParam.put("carinfo", carinfo.equals("选填") ? "" : carinfo);

                postClient.post("https://chepm.example/api/?do=add_pm", chepmParam, new AsyncHttpResponseHandler() {
                    public void onFailure(Throwable error, String content) {
                        handler.sendEmptyMessage(UPDATE_FAILURE);
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        // Forwards the raw response in a broadcast before the result is checked,
                        // so it is sent whether or not the post succeeded.
                        BroadCastUtils.sendCountDataBroadCast(getApplicationContext(), content);
                        String status = JSONUtils.getStatus(content);
                        boolean result = JSONUtils.getResult(content);
                        
                        // When the result is true and the status is "W", the local list update is
                        // skipped, but the flow still counts as success and the activity closes.
                        if(result){
                            if (!status.equals("W")) {
                                updateTimeLineChepmList(dateStr, carinfo, content);
                            }  
                            // The message is queued, so the notice code below still runs before
                            // the Handler finishes the activity.
                            handler.sendEmptyMessage(UPDATE_SUCCESS);
                        } else {
                            handler.sendEmptyMessage(UPDATE_FAILURE);
                            UIHelper.ReturnFalseToastMessage(getApplicationContext(), content);
                            // Returning here skips the points notice for a post that was not
                            // accepted.
                            return; // 未发布：不提示“车品已发送”
                        }
                        
                        // Points from the response choose the notice: for example, 5 gives the
                        // points message with 5 appended, and 0 gives the plain "sent" message.
                        int point = JSONUtils.getPoints(content);
                        Crouton crouton = null;
                        if (point != 0) {
                            crouton = Crouton.makeText(ActivityChePMPost.this, "发布车品 积分+" + point, Style.CHEPM, R.id.alternate_view);
                        } else {
                            crouton = Crouton.makeText(ActivityChePMPost.this, "车品已发送", Style.CHEPM, R.id.alternate_view);
                        }
                        crouton.show();
                    }
                });
            } else {
                // Hands off to the service with the address, car_no, uid and location set above.
                // That method finishes the activity.
                startPostImageChePMService();
            }

            break;

        case R.id.ll_chepm_type:
            // 选择车品类型
            Intent offencesIntent = new Intent(this, ActivityOffencesType.class);
            // The chosen type label comes back under "data" in the OFFENCE_TYPE branch of
            // onActivityResult.
            startActivityForResult(offencesIntent, OFFENCE_TYPE);
            break;

            
        case R.id.iv_add_brand:
            Intent brandIntent = new Intent(this, ActivityBrandSelector.class);
            // Returns the brand name under "data" and its id under "brandId", both read in the
            // BRAND_TYPE branch.
            startActivityForResult(brandIntent, BRAND_TYPE);
            break;
            
        case R.id.ll_date:
            // The picker opens at today rather than at the date already shown in the label.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int monthOfYear = cal.get(Calendar.MONTH);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            showDatePicker(year, monthOfYear, dayOfMonth);
            break;
        case R.id.bt_auto:
            // Asks the Baidu client for one fix with address details, in bd09ll coordinates. Only
            // the address field and a city toast are updated; lat, lng and cityCode are left
            // unchanged.
            LocationClient client = new LocationClient(getApplicationContext());
            client.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceivePoi(BDLocation poi) {
                }

                @Override
                public void onReceiveLocation(BDLocation location) {
                    UIHelper.ToastMessage(getApplicationContext(), location.getCity());
                    et_address.setText(location.getAddrStr());
                }
            });
            LocationClientOption option = new LocationClientOption();
            
            option.setLocationMode(LocationMode.Battery_Saving);
            option.setCoorType("bd09ll");
            option.setIsNeedAddress(true);
            client.setLocOption(option);
            client.start();
            break;
        case R.id.iv_pic_select:
            getPicMode();
            break;

        // A second submit path. It neither pads nor length-checks the plate, always posts the
        // submit time as the event date, and sends no brand, coordinates or area.
        case R.id.bt_post_chepm:
            address = et_address.getText().toString();
            car_no = tv_city.getText().toString() + et_plate.getText().toString().toUpperCase();
            uid = AppConfig.getUid(AppConfig.getSharedPreferences(this.getApplicationContext()));
            if (uid == -1) {
                UIHelper.ToastMessage(getApplicationContext(), "请先登录");
                return;
            }
            // 以当前时间作为发布时间
            Date mDate = new Date();
            SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String mDateStr = mFormat.format(mDate);

            AsyncHttpClient postClient1 = new AsyncHttpClient();
            RequestParams chepmParam1 = new RequestParams();
            chePM_describe = et_chepm_describe.getText().toString();
            address = et_address.getText().toString();
            // These go into fields instead of locals because startPostService reads this.type and
            // this.carinfo. They must be set before that call.
            this.type = tv_chepm_type.getText().toString();
            this.carinfo = et_brand.getText().toString();
            if (uriList.size() == 0) {
                mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.posting));
                chepmParam1.put("userid", uid + "");
                chepmParam1.put("carno", car_no);
                chepmParam1.put("chePM_describe", chePM_describe);
                chepmParam1.put("address", address);
                chepmParam1.put("evidence", "");
                chepmParam1.put("eventdate", mDateStr);
                chepmParam1.put("type", this.type.equals("选择车品类型") ? "" : this.type);
                chepmParam1.put("cartype", carType == null ? "" : carType);
                chepmParam1.put("carcolor", carColor == null ? "" : carColor);
                chepmParam1.put("carinfo", this.carinfo.equals("选填") ? "" : this.carinfo);
                String mImei = AppConfig.getSharedPreferences(this.getApplicationContext()).getString("imei", "");
                chepmParam1.put("imei",mImei);
                postClient1.post("https://chepm.example/api/?do=add_pm", chepmParam1, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        try {
                            boolean result = new JSONObject(content).getBoolean("result");
                            if (result) {
                                processTimeLineMessage(ActivityChePMPost.this, null);
                                processChepmMessage(ActivityChePMPost.this, null);
                                UIHelper.ToastMessage(ActivityChePMPost.this.getApplicationContext(), getResources()
                                        .getString(R.string.post_success));
                                handler.sendEmptyMessage(UPDATE_SUCCESS);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                startPostService();
            }
            break;
        }
    }

    /*
     * 启动服务，由服务处理图片上传等相关操作
     */
    private void startPostService() {
        // Setting the package makes this implicit service action resolve only within this app.
        // Android 5 and later require that for starting services.
        Intent intent = new Intent("com.ixvofen.chepm.service.PostService");
        intent.setPackage(getPackageName());
        Bundle bundle = new Bundle();

        // putStringArrayList needs an ArrayList, hence the cast on the list field.
        bundle.putStringArrayList("uriList", (ArrayList<String>) uriList);
        bundle.putString("userid", uid + "");
        bundle.putString("car_no", car_no);
        bundle.putString("chePM_describe", chePM_describe);
        bundle.putString("address", address);
        bundle.putString("type", type.equals("选择车品类型") ? "" : type);
        bundle.putString("cartype", carType == null ? "" : carType);
        bundle.putString("carcolor", carColor == null ? "" : carColor);
        bundle.putString("carinfo", carinfo.equals("选填") ? "" : carinfo);
        intent.putExtras(bundle);
        startService(intent);
        // Closes the form at once; the upload continues in the service.
        finish();
    }
    
 
    /**
     * 当无图片时，在获取返回的车品ID、详细信息等相关信息后相应的更新列表数据
     * @param dateStr
     * @param carinfo
     * @param content
     */
    private void updateTimeLineChepmList(final String dateStr, String carinfo, String content) {
        // Builds a ChePM and a TimeLine from the new id in the response plus the form fields and
        // the cached user profile. It sends them as "data" in two broadcasts, then clears the form
        // and the draft.
        String userInfoStr = mCache.getAsString("userinfo");
        UserInfo user = JSON.parseObject(userInfoStr, UserInfo.class);
        
        int chepmId = JSONUtils.getId(content);
        Bundle chepmBundle = new Bundle();
        ChePM chePM = new ChePM();
        chePM.setId(chepmId);
        chePM.setUser_id(uid);
        chePM.setCar_no(car_no);
        chePM.setDetail(chePM_describe);
        chePM.setAddress(address);
        String type = tv_chepm_type.getText().toString();
        type = type.equals("选择车品类型") ? "" : type;
        chePM.setType(type);
        chePM.setEvidence("");
        chePM.setEvent_date(eventDate);
        chePM.setAvatar(user.getAvatar());
        chePM.setCar_color(carColor);
        chePM.setCar_info(carinfo);
        chePM.setCar_type(carType);
        // This later assignment replaces the eventDate set above, so the broadcast item carries
        // the submit timestamp.
        chePM.setEvent_date(dateStr);
        // The add time is taken in seconds since the epoch, hence the division by 1000.
        chePM.setDateadd(StringUtils.toStringFromLong(System.currentTimeMillis() / 1000));
        chePM.setAvatar(user.getAvatar());
        chePM.setNickname(user.getNickname());
        chepmBundle.putSerializable("data", chePM);
        
        Bundle timeLineBundle = new Bundle();
        TimeLine timeLine = new TimeLine();
        // The timeline entry and the item share the id the server returned.
        timeLine.setId(JSONUtils.getId(content));
        timeLine.setUserId(uid);
        timeLine.setChepmId(JSONUtils.getId(content));
        timeLine.setAvatar(user.getAvatar());
        timeLine.setNickName(user.getNickname());
        timeLine.setType("pin");
        timeLine.setDateAdd(StringUtils.toLong(dateStr));
        timeLine.setAddress(address);
        timeLine.setContent(chePM_describe);
        // The timeline entry embeds the whole item as JSON, including the id, user and car fields
        // set above.
        timeLine.setData(JSON.toJSONString(chePM));
        timeLineBundle.putSerializable("data", timeLine);
        
        processChepmMessage(ActivityChePMPost.this, chepmBundle);
        processTimeLineMessage(ActivityChePMPost.this, timeLineBundle);
        
        // Resets the views and drops the cached draft so the next visit starts blank.
        clearView();
        mCache.remove("chepmPost");
        UIHelper.ToastMessage(this.getApplicationContext(), getResources().getString(R.string.post_success));
    }
    
    
    /**
     * 当有图片时，后台传入相关车品参数处理
     */
    private void startPostImageChePMService() {
        // Unlike startPostService, this reads the type and brand text directly from the views, and
        // it also passes brand_id, lat, lng and an area code. It falls back to the cached city
        // code in the same way as the direct post.
        Intent intent = new Intent("com.ixvofen.chepm.service.PostService");
        intent.setPackage(getPackageName());
        Bundle bundle = new Bundle();

        bundle.putStringArrayList("uriList", (ArrayList<String>) uriList);
        bundle.putString("userid", uid + "");
        bundle.putString("car_no", car_no);
        bundle.putString("chePM_describe", chePM_describe);
        String type = tv_chepm_type.getText().toString();
        String carinfo = et_brand.getText().toString();
        type = type.equals("选择车品类型") ? "" : type;
        bundle.putString("type", type);
        bundle.putString("cartype", carType == null ? "" : carType);
        bundle.putString("carcolor", carColor == null ? "" : carColor);
        carinfo = carinfo.equals("选填") ? "" : carinfo;
        bundle.putString("carinfo", carinfo);
        bundle.putString("address", address);
        
        bundle.putInt("brand_id", brand_id);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lng", lng);
        
        if(StringUtils.isEmpty(cityCode)){
            String cityCodeCache = mCache.getAsString("city_code");
            bundle.putString("area", cityCodeCache);
        } else {
            bundle.putString("area", cityCode);
        }

        intent.putExtras(bundle);
        startService(intent);
        finish();
    }

    /**
     * 选择照片方式
     */
    private void getPicMode() {
        // The choice is made by comparing the tapped label, so the two array entries and the two
        // comparisons must stay identical.
        final String[] arrayType = { "拍照", "相册" };// 创建一个类型数组
        Dialog alertDialog = new AlertDialog.Builder(this).setTitle("拍照方式").setItems(arrayType, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (arrayType[which].equals("拍照")) {
                    Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The name is kept in a field because the camera returns only a result code.
                    // TAKE_PICTURE rebuilds the path from this name.
                    imageName = "ChePM" + System.currentTimeMillis() + ".jpg";
                    String fileName = String.valueOf(imageName);
                    // The camera writes the full image to this file at the external storage root
                    // instead of returning a thumbnail.
                    Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(openCameraIntent, TAKE_PICTURE);
                } else if (arrayType[which].equals("相册")) {
                    Intent picIntent = new Intent(ActivityChePMPost.this, ActivityImageGrid.class);
                    picIntent.putExtra("from", 1);
                    startActivityForResult(picIntent, PHOTO_ALBUM);
                }
            }
        }).create();
        alertDialog.show();
    }

    // Sends the bundle under a fixed action. Receivers registered for it insert the item into the
    // timeline.
    private void processTimeLineMessage(Context context, Bundle bundle) {
        Intent msgIntent = new Intent("com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION");
        msgIntent.putExtras(bundle);
        context.sendBroadcast(msgIntent);
    }

    // Same as above, for the item list's action.
    private void processChepmMessage(Context context, Bundle bundle) {
        Intent msgIntent = new Intent("com.ixvofen.chepm.CHEPM_RECEIVED_ACTION");
        msgIntent.putExtras(bundle);
        context.sendBroadcast(msgIntent);
    }

    // 在选择完图片、车品类型或品牌返回时被调用
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code matches a startActivityForResult call above, and each branch checks
        // for a usable result first.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case PHOTO_ALBUM:
            if (data != null) {
                // Both branches append the returned paths. The first pick also reveals the grid,
                // which starts out hidden.
                if (uriList.size() == 0) {
                    gridView.setVisibility(View.VISIBLE);
                    uriList.addAll(data.getExtras().getStringArrayList("data"));
                } else {
                    uriList.addAll(data.getExtras().getStringArrayList("data"));
                }

                for (int i = 0; i < uriList.size(); i++) {
                    System.out.println("UriItem:" + uriList.get(i));
                }

                if (uriList.size() != 0) {
                    tv_post_pic.setVisibility(View.GONE);
                    iv_pic_select.setVisibility(View.GONE);
                }
                // Builds a new adapter over the updated list instead of notifying the old one.
                adapter = new GridViewAdapter(getApplicationContext(), uriList, gridView);
                gridView.setAdapter(adapter);
            }
            
            break;
        case TAKE_PICTURE:
            // A cancelled capture falls through to break without adding a path.
            if (resultCode == Activity.RESULT_OK) {
                Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String fileName = "ChePM" + System.currentTimeMillis() + ".jpg";
                Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                if (uriList == null) {
                    uriList = new ArrayList<String>();
                    uriList.add(Environment.getExternalStorageDirectory() + "/" + imageName);
                    gridView.setVisibility(View.VISIBLE);
                } else {
                    // The path is the storage root plus the name chosen in getPicMode, matching
                    // the file the camera was told to write.
                    uriList.add(Environment.getExternalStorageDirectory() + "/" + imageName);
                    gridView.setVisibility(View.VISIBLE);
                }
                adapter = new GridViewAdapter(this.getApplicationContext(), uriList, gridView);
                gridView.setAdapter(adapter);
                if (uriList == null && uriList.size() == 0) {
                    break;
                } else {
                    iv_pic_select.setVisibility(View.GONE);
                    tv_post_pic.setVisibility(View.GONE);
                }
            }
            break;
            
        case OFFENCE_TYPE:
            if(data!=null)
            tv_chepm_type.setText(data.getStringExtra("data"));
            break;
        case BRAND_TYPE:
            if(data!=null){
                et_brand.setText(data.getStringExtra("data"));
                // A result without "brandId" resets brand_id to 0.
                brand_id = data.getIntExtra("brandId", 0);
            }
            break;

        }
    }

    // 点击键盘其他地方键盘消失
    @SuppressWarnings("static-access")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent runs only for touches that no view consumed. Tapping empty space
        // therefore hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), manager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    // GridView点击事件，查看大图
    @Override
    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
        // One listener serves both the photo grid and the prefix popup grid, told apart by the
        // parent's id.
        switch (parent.getId()) {
        case R.id.gridview:
            // Joins the paths with commas, then drops the final comma and splits them again. For
            // example, ["a","b"] gives "a,b," then "a,b", then [a, b].
            String imageStrs = "";
            for (int i = 0; i < uriList.size(); i++) {
                imageStrs += uriList.get(i) + ",";
            }
            if (imageStrs != null) {
                // A position equal to the list size, one past the last image, opens the picture
                // chooser instead of the viewer.
                if (position != uriList.size()) {
                    String[] evidence = imageStrs.substring(0, imageStrs.length() - 1).split(",");
                    Intent intent = new Intent(getApplicationContext(), ActivityViewPagerPost.class);
                    intent.putExtra("data", evidence);
                    intent.putExtra("position", position);
                    startActivity(intent);
                } else {
                    getPicMode();
                }
            }
            break;
        case R.id.grid_city:
            // Sets the plate prefix, moves focus to the plate field and caches the prefix for
            // clearView.
            final String cityStr = cityList.get(position);
            tv_city.setText(cityList.get(position));
            et_plate.requestFocus();
            // Shows the keyboard on a Timer thread 600 ms after focus is requested.
            Timer timer = new Timer(); 
            timer.schedule(new TimerTask() {  
                public void run() {  
                    InputMethodManager inputManager = (InputMethodManager) et_plate.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                    inputManager.showSoftInput(et_plate, 0);  
                }  
            }, 600);   
            mCache.put("car_city", cityStr);
            if(popup!=null&&popup.isShowing()){
                popup.dismiss();
            }
            break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    }

    // RadioGroup车类型和车颜色
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        // Stores the label for the checked button. Only the car button shows the colour and brand
        // rows; the other four types hide them.
        switch (radioGroup.getId()) {
        case R.id.rg_car_type:
            switch (checkId) {
            case R.id.rb_car:
                carType = "汽车";
                rg_car_color.setVisibility(View.VISIBLE);
                rl_brand_select.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_bus:
                carType = "公交车";
                rg_car_color.setVisibility(View.GONE);
                rl_brand_select.setVisibility(View.GONE);
                break;
            case R.id.rb_texi:
                carType = "出租车";
                rg_car_color.setVisibility(View.GONE);
                rl_brand_select.setVisibility(View.GONE);
                break;
            case R.id.rb_truck:
                carType = "大型车";
                rg_car_color.setVisibility(View.GONE);
                rl_brand_select.setVisibility(View.GONE);
                break;
            case R.id.rb_other:
                rg_car_color.setVisibility(View.GONE);
                rl_brand_select.setVisibility(View.GONE);
                carType = "其他";
                break;
            }
            break;
        case R.id.rg_car_color:
            switch (checkId) {
            case R.id.rb_black:
                carColor = "黑色";
                break;
            case R.id.rb_white:
                carColor = "白色";
                break;
            case R.id.rb_silver:
                carColor = "银色";
                break;
            case R.id.rb_red:
                carColor = "红色";
                break;
            case R.id.rb_yellow:
                carColor = "黄色";
                break;
            case R.id.rb_blue:
                carColor = "蓝色";
                break;
            case R.id.rb_grey:
                carColor = "灰色";
                break;
            case R.id.rb_green:
                carColor = "绿色";
                break;
            case R.id.rb_brown:
                carColor = "棕色";
                break;
            case R.id.rb_purple:
                carColor = "紫色";
                break;
            }
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Long press on an image asks whether to remove it. Returning true consumes the press, so
        // onItemClick does not also open the viewer.
        if (position != uriList.size()) {
            AlertDialog.Builder remove = new AlertDialog.Builder(this);
            remove.setTitle(getResources().getString(R.string.remove_image_title)).setMessage(getResources().getString(R.string.remove_image_content))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes by index at the position captured when the press happened.
                            uriList.remove(position);
                            adapter.notifyDataSetChanged();
                            // With no images left, the grid is emptied and the picture prompt
                            // shown again, as in the starting state.
                            if (uriList.size() == 0) {
                                gridView.setAdapter(null);
                                iv_pic_select.setVisibility(View.VISIBLE);
                                tv_post_pic.setVisibility(View.VISIBLE);
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
        }
        return true;
    }

    // Created on the main thread, so it handles messages there.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_SUCCESS:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Finishes only after a success, including the success path that does not update
                // the local list.
                finish();
                break;
            case UPDATE_FAILURE:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // After a failure only the dialog closes, so the user can edit and submit again.
                break;
            case UPDATE_LOCATION:
                AMapLocation amapLocation = (AMapLocation) msg.obj;
                // Keeps the address text before the marker, or the whole string when the marker is
                // absent.
                String address = amapLocation.getAddress().split("靠近")[0];
                lat = amapLocation.getLatitude();
                lng = amapLocation.getLongitude();
                et_address.setText(address);
                cityCode = amapLocation.getCityCode();
                // Caches the city code so later submits in other sessions can fall back to it.
                mCache.put("city_code", cityCode);
                
                break;
            default:
                break;
            }
        }
    };

    // Required by the listener interface; fixes are handled by the AMap-specific overload below.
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
        // Forwards only fixes whose error code is 0, delayed by 500 ms, to the Handler's
        // UPDATE_LOCATION case.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            Message msg = handler.obtainMessage();
            msg.what = UPDATE_LOCATION;
            msg.obj = amapLocation;
            handler.sendMessageDelayed(msg, 500);
        }
    }
}

/*
 * Shows the signed-in user's profile (avatar, nickname, gender, birthday, intro, city, mobile)
 * from the JSON passed in the "data" extra, and lets each field be edited through a child activity
 * or a date picker. Edits are shown in the view at once, then posted to the server; on success the
 * JSON cached under "userinfo" in ACache is re-read, changed in one field and written back. On
 * failure most fields are set back to their last confirmed value. The avatar runs select, crop,
 * rotate, upload, then a profile update, each step started from onActivityResult. Leaving through
 * back or bt_back returns the cached JSON to the caller.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.db.MyDatabase;
import com.ixvofen.chepm.fragment.FragmentSetting;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.ImageDownLoader;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.GenderSelector;
import com.ixvofen.chepm.view.UserInfoItemUpdate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;

/**
 * The suppressions cover the pattern-only SimpleDateFormat used for birthdays and the anonymous
 * Handler field below.
 */
@SuppressLint({"SimpleDateFormat", "HandlerLeak"})
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ActivityPersonalInfo extends Activity implements View.OnClickListener {

    // View fields are bound once in initView; every other method assumes they are non-null.
    private ImageView iv_avatar;
    private TextView tv_nickname,tv_gender, tv_birthday;
    private TextView tv_intro;
    private TextView district, mobile;
    private RelativeLayout rl_avatar, rl_intro;
    private RelativeLayout rl_nickname, rl_gender, rl_birthday, rl_district;
    private Button bt_update_info, bt_back;
    private final AsyncHttpClient client = new AsyncHttpClient();

    private String imageURI;
    private String imageURL;
    // Last values the server accepted; the failure handlers restore the views from these.
    private String nickname, gender, intro, birthday;
    // Values awaiting a server reply; the success handlers copy them into the confirmed fields
    // above.
    private String mNickname, mGender, mBirthday;

    // Request codes passed to startActivityForResult; onActivityResult switches on them to pick
    // the next step.
    private static final int UPDATE_GENDER = 10;
    private static final int UPDATE_INTRO = 12;
    private static final int UPDATE_MESSAGE = 16;
    private static final int DISTRICT_SELECT = 18;
    private static final int CROP_PIC = 123;
    private static final int PHOTO_URI = 1;
    
    // Message code sent to handler; handleMessage ignores it and only dismisses the dialog.
    private static final int REQUEST_OK = 20;
    private static final int ROTATE_AVATAR = 153;
    // Holds the dialog most recently shown; each update replaces it before posting, and handler
    // dismisses whatever it holds.
    private ProgressDialog mProgressDialog;
    // Crop output file, set in cropImageUri; once set, its path is returned to the caller under
    // "image".
    private File tempFile;
    private ACache mCache;

    private ImageLoader imageLoader;

    // Every message, whatever its code, closes the progress dialog, so the network callbacks can
    // close it by sending REQUEST_OK, some after a delay.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.user_info));
        setContentView(R.layout.activity_personal_info);

        imageLoader = ImageLoader.getInstance();
        mCache = ACache.get(getApplicationContext());
        // initView must run first because initData writes into the views it binds.
        initView();
        initData();
    }

    // Binds the views and makes this activity the click listener for every editable row and the
    // back button, so onClick dispatches on view id.
    public void initView() {
        // 用户头像
        iv_avatar = (ImageView) this.findViewById(R.id.iv_avatar);
        // 用户昵称
        tv_nickname = (TextView) this.findViewById(R.id.tv_nickname);
        // 用户性别
        tv_gender = (TextView) this.findViewById(R.id.tv_gender);
        // 用户生日
        tv_birthday = (TextView) this.findViewById(R.id.tv_birthday);
        // 个人介绍
        tv_intro = (TextView) this.findViewById(R.id.tv_intro);
        // 所在省市
        district = (TextView) this.findViewById(R.id.district);
        // 手机号
        mobile = (TextView) this.findViewById(R.id.mobile);

        // 更新地区
        rl_district = (RelativeLayout) this.findViewById(R.id.rl_district);
        rl_district.setOnClickListener(this);

        // 更新头像
        rl_avatar = (RelativeLayout) this.findViewById(R.id.rl_avatar);
        rl_avatar.setOnClickListener(this);
        // 更新生日
        rl_birthday = (RelativeLayout) this.findViewById(R.id.rl_birthday);
        rl_birthday.setOnClickListener(this);
        // 更新性别
        rl_gender = (RelativeLayout) this.findViewById(R.id.rl_gender);
        rl_gender.setOnClickListener(this);
        // 更新昵称
        rl_nickname = (RelativeLayout) this.findViewById(R.id.rl_nickname);
        rl_nickname.setOnClickListener(this);
        // 更新介绍
        rl_intro = (RelativeLayout) this.findViewById(R.id.rl_intro);
        rl_intro.setOnClickListener(this);
        // 返回按钮
        bt_back = (Button) findViewById(R.id.bt_back);
        bt_back.setOnClickListener(this);
        registerForContextMenu(rl_gender);
    }

    // Fills the views from the UserInfo JSON in the "data" extra; if that extra does not parse to
    // an object, every view keeps its layout default. The nickname, birthday and intro must be
    // non-null, since equals is called on them.
    public void initData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        UserInfo user = JSON.parseObject(data, UserInfo.class);
        if (user != null) {
            if(user.getAvatar() != null && user.getAvatar().length() != 0) {
                // A local ImageDownLoader that hides the imageLoader field for the rest of this
                // block.
                ImageDownLoader imageLoader = new ImageDownLoader(getApplicationContext());

                // Builds the avatar URL from the stored avatar key with w=300, h=300 and p=1; a
                // bitmap returned here is shown at once, and the listener sets the view again when
                // it fires.
                Bitmap cloudBitmap = imageLoader.downloadImage("http://api.example/picsrv/show.php?key=" + user.getAvatar() + "&w=300&h=300&p=1",
                        new ImageDownLoader.onImageLoaderListener() {
                            @Override
                            public void onImageLoader(Bitmap bitmap, String avatarURL) {
                                if (bitmap != null) {
                                    iv_avatar.setImageBitmap(bitmap);
                                } else {
                                    // 设置用户默认头像
                                    iv_avatar.setImageResource(R.drawable.avatar);
                                }
                            }
                        }, true);
                if (cloudBitmap != null) {
                    iv_avatar.setImageBitmap(cloudBitmap);
                } else {
                    // 设置用户默认头像
                    iv_avatar.setImageResource(R.drawable.avatar);
                }

            } else {
                // 设置用户默认头像
                iv_avatar.setImageResource(R.drawable.avatar);
            }
            // 设置用户昵称
            nickname = user.getNickname();
            // An empty nickname shows the placeholder "无", but the field keeps "", which is what
            // the nickname editor receives.
            tv_nickname.setText(nickname.equals("") ? "无" : nickname);
            // 性别
            if (user.getGender() == 1) {
                gender = "男";
                tv_gender.setText("男");
            } else {
                gender = "女";
                tv_gender.setText("女");
            }
            // Starts the pending gender equal to the confirmed one.
            mGender = gender;

            // 出生日期
            birthday = user.getBirthday();
            if (birthday.equals("请选择")) {
                tv_birthday.setText(birthday);
            } else {
                tv_birthday.setText(birthday);
            }

            // 个人介绍
            intro = user.getIntro();
            tv_intro.setText(intro.equals("") ? "未填写" : intro);

            // City code 0 means no city; any other code is looked up in the local database and
            // column 1 of the row is shown.
            MyDatabase myDB = new MyDatabase(this);

            int cityCode = user.getCityCode();
            if (cityCode != 0) {
                Cursor cCity = myDB.getCity(cityCode+"");
                district.setText(cCity.getString(1));
            } else {
                district.setText("未填写");
            }
            // A non-null city name in the profile overrides the text from the code lookup; an
            // empty name shows an empty label.
            if (user.getCity() != null) {
                district.setText(user.getCity().equals("") ? "" : user.getCity());
            }

            if (!StringUtils.isEmpty(user.getMobile())) {
                mobile.setText(user.getMobile());
            } else {
                mobile.setText("未绑定手机");
            }
        }
    }

    // Returns the current cached profile JSON under "userInfoStr" with result code 111, plus the
    // cropped avatar path if one was made. The cache, not the "data" extra, is read, so the caller
    // sees every successful edit.
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        String mStr = mCache.getAsString("userinfo");
        intent.putExtra("userInfoStr", mStr);
        if (tempFile != null) {
            intent.putExtra("image", tempFile.getAbsolutePath());
        }
        this.setResult(111, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // Each row starts its own child activity with a distinct request code; the birthday row opens
    // a date picker in place instead.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Same result as onBackPressed, so both exits hand the caller the same data.
        case R.id.bt_back:
            Intent msgIntent = new Intent();
            String mStr = mCache.getAsString("userinfo");
            msgIntent.putExtra("userInfoStr", mStr);
            if (tempFile != null) {
                msgIntent.putExtra("image", tempFile.getAbsolutePath());
            }
            this.setResult(111, msgIntent);
            finish();
            break;
        case R.id.rl_nickname:// 更新昵称
            Intent nicknameIntent = new Intent(getApplicationContext(), UserInfoItemUpdate.class);
            // The editor gets the confirmed nickname, not a pending one, as its starting text.
            nicknameIntent.putExtra("data", nickname);
            nicknameIntent.putExtra("title", "昵称");
            nicknameIntent.putExtra("direction", this.getResources().getString(R.string.direction_nickname));
            this.startActivityForResult(nicknameIntent, UPDATE_MESSAGE);
            break;
        case R.id.rl_avatar:// 选择头像
            Intent intent = new Intent(this, ActivityAvatarSelect.class);
            startActivityForResult(intent, PHOTO_URI);
            break;
        case R.id.rl_gender:// 更新性别
            Intent genderIntent = new Intent(getApplicationContext(), GenderSelector.class);
            this.startActivityForResult(genderIntent, UPDATE_GENDER);
            break;
        case R.id.rl_district: // 省市
            Intent i = new Intent(this, ActivityCitySelector.class);
            startActivityForResult(i, DISTRICT_SELECT);
            // The zoom transition is applied only when SDK_INT is at least 5.
            Integer version = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
            if ( version >= 5) {
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
            break;
        case R.id.rl_intro:// 更新介绍
            Intent introIntent = new Intent(getApplicationContext(), UserInfoItemUpdate.class);
            introIntent.putExtra("data", intro);
            introIntent.putExtra("title", "个人介绍");
            introIntent.putExtra("direction", this.getResources().getString(R.string.direction_intro));
            this.startActivityForResult(introIntent, UPDATE_INTRO);
            break;
        case R.id.rl_birthday: // 生日
            Calendar cal = Calendar.getInstance();
            // "0000-00-00" means no birthday, and a string that does not parse leaves the calendar
            // as it was; in both cases the picker opens on today's date.
            if(!this.birthday.equals("0000-00-00")) {
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
                Date date;
                try {
                    date = sdf.parse(this.birthday);
                    cal.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so March opens the picker with monthOfYear 2;
            // onDateSet adds 1 back.
            int monthOfYear = cal.get(Calendar.MONTH);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            showDatePicker(year, monthOfYear, dayOfMonth);
            break;
        }
    }
    // Opens a date picker at the given date. If the chosen date differs from the cached birthday,
    // it posts the new one and keeps the cache and birthday field in step only on success.
    private void showDatePicker(int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog datePicker = new DatePickerDialog(this,
            new DatePickerDialog.OnDateSetListener() {
            boolean mFired = true; // onDateSet 只回调一次，所选日期即刻取用
            @Override
            public void onDateSet(DatePicker view, int mYear, int mMonthOfYear,
                    int mDayOfMonth) {
                // Month is padded to two digits, the day is used as given: month index 2, day 14
                // of 1990 becomes 1990-03-14; month index 10, day 23 becomes 1990-11-23.
                mMonthOfYear += 1;
                if (mMonthOfYear < 10) {
                    mBirthday = mYear + "-0" + mMonthOfYear + "-" + mDayOfMonth;
                } else {
                    mBirthday = mYear + "-" + mMonthOfYear + "-" + mDayOfMonth;
                }
                if (mFired) {
                    tv_birthday.setText(mBirthday);
                    final UserInfo userInfo = JSON.parseObject(mCache.getAsString("userinfo"), UserInfo.class);
                    // The check is against the cached profile, so picking the stored date again
                    // sends no request and shows no dialog.
                    if (!userInfo.getBirthday().equals(mBirthday)) {
                        mProgressDialog = ProgressDialog.show(ActivityPersonalInfo.this, null,
                                getResources().getString(R.string.update_birthday));
                        RequestParams birthdayParams = new RequestParams();
                        birthdayParams.put("userid",  "" + AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
                        birthdayParams.put("birthday", mBirthday);
                        client.post("https://api.example/api/?do=update_user_info", birthdayParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                UIHelper.ToastMessage(getApplicationContext(), getResources().getString(R.string.update_success));
                                userInfo.setBirthday(mBirthday);
                                mCache.put("userinfo", JSON.toJSONString(userInfo));
                                // Delayed 500 ms, so the dialog stays up briefly after the success
                                // toast.
                                handler.sendEmptyMessageDelayed(REQUEST_OK, 500);
                                birthday = mBirthday;
                            }
                            @Override
                            public void onFailure(Throwable error, String content) {
                                handler.sendEmptyMessage(REQUEST_OK);
                                // Sets the label back to the last confirmed birthday, as the cache
                                // was not changed.
                                tv_birthday.setText(birthday);
                                UIHelper.ToastMessage(getApplicationContext(), R.string.request_failure);
                            }
                        });
                    }
                } else {
                    mFired = true;
                }
            }
        }, year, monthOfYear, dayOfMonth);

        datePicker.show();
    }

    /**
     * 剪切图片方法
     * @param uri 图片URI
     * @param outputX 输出宽度
     * @param outputY 输出高度
     * @param requestCode 请求码
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("output", uri);
        intent.putExtra("return-data", false);

        // A millisecond timestamp in the name gives each crop a new file under chePM on external
        // storage.
        tempFile = new File(Environment
                .getExternalStorageDirectory().getPath()
                + "/chePM/avatar-" + System.currentTimeMillis()
                + ".jpg");
        File temp = new File(Environment
                .getExternalStorageDirectory().getPath()
                + "/chePM");
        // mkdir makes only the last directory, which works here because the external storage root
        // already exists.
        if (!temp.exists()) {
            temp.mkdir();
        }

        intent.putExtra("output", Uri.fromFile(tempFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }

    // Drives the avatar chain and the field updates. A null data intent, as a cancelled child
    // usually returns, ends here with nothing changed; resultCode is not checked.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        switch (requestCode) {
        case PHOTO_URI: // 选择头像
            imageURI = data.getExtras().getString("imageUri");
            // The selector returns a bare path, so the file scheme is added before cropping to a
            // 300 by 300 square.
            Uri uri = Uri.parse("file://"+imageURI);
            cropImageUri(uri, 300, 300, CROP_PIC);
            break;
        case CROP_PIC:
            // Shows the crop at once, then hands its path to the rotate screen, whose result comes
            // back as ROTATE_AVATAR.
            imageLoader.displayImage("file://" + tempFile.getAbsolutePath(), iv_avatar);
            Intent intent = new Intent(getApplicationContext(), ActivityPictureRotate.class);
            intent.putExtra("imageUri", tempFile.getAbsolutePath());
            startActivityForResult(intent, ROTATE_AVATAR);
            break;
        case UPDATE_MESSAGE: // 修改昵称
            mNickname = data.getStringExtra("data");
            // The new nickname is shown before the server answers; both the rejection and the
            // failure branch put the confirmed nickname back.
            tv_nickname.setText(mNickname);
            mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.update_nickname));
            RequestParams nicknameParams = new RequestParams();
            nicknameParams.put("userid",  "" + AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
            nicknameParams.put("nickname", "" + mNickname);
            client.post("https://api.example/api/?do=update_user_info", nicknameParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    // The dialog closes on any HTTP success, before the result flag in the body is
                    // checked.
                    handler.sendEmptyMessage(REQUEST_OK);
                    if (!JSONUtils.getResult(content)) { // 未保存，如昵称已被使用
                        tv_nickname.setText(nickname);
                        UIHelper.ReturnFalseToastMessage(getApplicationContext(), content);
                        return;
                    }
                    UIHelper.ToastMessage(getApplicationContext(), getResources().getString(R.string.update_success));
                    UserInfo userInfo = JSON.parseObject(mCache.getAsString("userinfo"), UserInfo.class);
                    userInfo.setNickname(mNickname);
                    mCache.put("userinfo", JSON.toJSONString(userInfo));
                    // Only a body that reports success makes the new nickname the confirmed value.
                    nickname = mNickname;
                }
                @Override
                public void onFailure(Throwable error, String content) {
                    handler.sendEmptyMessage(REQUEST_OK);
                    tv_nickname.setText(nickname);
                    UIHelper.ToastMessage(getApplicationContext(), R.string.request_failure);
                }
            });
            break;
          case UPDATE_INTRO: // 修改介绍
          final String mIntro = data.getStringExtra("data");
          tv_intro.setText(mIntro);
          // The settings fragment gets the new intro right away and is given the old one back if
          // the request fails.
          FragmentSetting.updateIntro(mIntro);
          mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.update_intro));
          RequestParams introParams = new RequestParams();
          introParams.put("userid",  "" + AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
          introParams.put("intro", "" + mIntro);
          client.post("https://api.example/api/?do=update_user_info", introParams, new AsyncHttpResponseHandler() {
              @Override
              public void onSuccess(String content) {
                  handler.sendEmptyMessage(REQUEST_OK);
                  UIHelper.ToastMessage(getApplicationContext(), getResources().getString(R.string.update_success));
                  UserInfo userInfo = JSON.parseObject(mCache.getAsString("userinfo"), UserInfo.class);
                  userInfo.setIntro(mIntro);
                  mCache.put("userinfo", JSON.toJSONString(userInfo));
                  intro = mIntro;
              }
              @Override
              public void onFailure(Throwable error, String content) {
                  handler.sendEmptyMessage(REQUEST_OK);
                  // The restore follows initData's rule: an empty intro shows "未填写".
                  tv_intro.setText(intro.equals("") ? "未填写" : intro);
                  FragmentSetting.updateIntro(intro);
                  UIHelper.ToastMessage(getApplicationContext(), R.string.request_failure);
              }
          });
          break;

        case UPDATE_GENDER: // 修改性别
            mGender = data.getStringExtra("data");
            int iGender = 0;
            // Only "男" gives 1; any other returned string is sent and shown as 0, "女".
            if (mGender.equals("男")) {
                tv_gender.setText("男");
                iGender = 1;
            } else {
                tv_gender.setText("女");
                iGender = 0;
            }
            mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.update_gender));
            // A final copy of iGender so the success callback can store the number in the cache.
            final int i = iGender;
            RequestParams genderParams = new RequestParams();
            genderParams.put("userid",  "" + AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
            genderParams.put("gender", "" + iGender);
            client.post("https://api.example/api/?do=update_user_info", genderParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    handler.sendEmptyMessage(REQUEST_OK);
                    UIHelper.ToastMessage(getApplicationContext(), getResources().getString(R.string.update_success));
                    UserInfo userInfo = JSON.parseObject(mCache.getAsString("userinfo"), UserInfo.class);
                    userInfo.setGender(i);
                    mCache.put("userinfo", JSON.toJSONString(userInfo));
                    gender = mGender;
                }
                @Override
                public void onFailure(Throwable error, String content) {
                    handler.sendEmptyMessage(REQUEST_OK);
                    // gender still holds the confirmed label, since it changes only on success.
                    tv_gender.setText(gender);
                    UIHelper.ToastMessage(getApplicationContext(), R.string.request_failure);
                }
            });
            break;
        case DISTRICT_SELECT: // 省市
            final String city = data.getStringExtra("city");
            final String cityCode = data.getStringExtra("cityCode");
            // Unlike the other fields, the city is written to the view and cache before the
            // request and is not restored if the server refuses it.
            district.setText(city);
            UserInfo userInfo = JSON.parseObject(mCache.getAsString("userinfo"), UserInfo.class);
            userInfo.setCity(city);
            // cityCode must be a decimal string; parseInt throws NumberFormatException on null or
            // any other text.
            userInfo.setCityCode(Integer.parseInt(cityCode));
            mCache.put("userinfo", JSON.toJSONString(userInfo));
            // 更新服务器上的城市
            RequestParams mParams = new RequestParams();
            mParams.put("userid", AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())) +"");
            mParams.put("citycode", "" + cityCode);
            client.post("https://api.example/api/?do=update_city", mParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    // A 2xx reply can still carry a negative result; its message is shown instead
                    // of the success toast.
                    if (JSONUtils.getResult(content)) {
                        UIHelper.ToastMessage(getApplicationContext(), "更新成功");
                    } else {
                        UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
                    }
                }
                @Override
                public void onFailure(int statusCode, Throwable error, String content) {
                        UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
                }
            });
            break;
        case ROTATE_AVATAR:
            // The rotate screen returns the final image path under "imgPath"; that file is both
            // shown and uploaded.
            String imgPath = data.getStringExtra("imgPath");
            final File file = new File(imgPath);
            Bitmap bitmap = ImageUtils.getBitmapFromURL(imgPath);
            iv_avatar.setImageBitmap(bitmap);
            mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.update_avatar));

            RequestParams params = new RequestParams();
            try {
                // The file goes in the "blob" field; put throws FileNotFoundException if it is
                // missing, and the catch below prints the trace.
                params.put("blob", file);
                client.post("http://api.example/picsrv/upload.php", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        imageURL = JSONUtils.getUrl(content);
                        // The avatar key is the last path segment of the URL from the upload
                        // reply: a URL ending in /a/b/xyz.jpg gives xyz.jpg.
                        final String[] avatarValues = imageURL.split("/");
                        final String avatarStr = avatarValues[avatarValues.length - 1];
                        RequestParams userParams = new RequestParams();
                        userParams.put("userid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
                        userParams.put("avatar", avatarStr);
                        // Second request: records the new key on the profile, and the cache takes
                        // the key only after this succeeds.
                        client.post(getApplicationContext(), "https://api.example/api/?do=update_user_info", userParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                handler.sendEmptyMessage(REQUEST_OK);
                                UIHelper.ToastMessage(getApplicationContext(), getResources().getString(R.string.update_success));
                                UserInfo userInfo = JSON.parseObject(mCache.getAsString("userinfo"), UserInfo.class);
                                userInfo.setAvatar(avatarStr);
                                mCache.put("userinfo", JSON.toJSONString(userInfo));
                            }
                            @Override
                            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                                // The superclass runs its default failure handling first; the
                                // dialog is then closed with no toast.
                                super.onFailure(arg0, arg1, arg2, arg3);
                                handler.sendEmptyMessage(REQUEST_OK);
                            }
                        });
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        handler.sendEmptyMessage(REQUEST_OK);
                        UIHelper.ToastMessage(getApplicationContext(), R.string.request_failure);
                    }
                });
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    // The home button finishes without calling setResult, so the caller gets none of the data that
    // back and bt_back return.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Completes sign-up for a phone number passed in by the caller: the number is locked into the
 * username field, and a 60-second countdown disables the verification-code link. The link posts
 * the number to reg_auth, and the register button validates the fields and posts them to
 * register_web. After registration succeeds, launch reports device and channel data, and login
 * signs in with the same credentials. Login saves the user id, sets it as the MiPush alias and,
 * through UPDATE_UI, refreshes the settings page, opens the nickname screen and finishes with
 * result 111. handler is the shared route for dismissing the two progress dialogs.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.app.AppContext;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.LoginUtils;
import com.ixvofen.chepm.utils.MetaDataUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends BaseActivity implements View.OnClickListener {

    private Button bt_back;
    private EditText et_username_reg;
    private EditText et_password_reg;
    private EditText et_checkcode_reg;
    private Button bt_register_reg;
    private TextView tv_get_checkcode;
    /**
     * Shown while login runs; dismissed by either handler message.
     */
    private ProgressDialog loginDialog;
    /**
     * Message code for the login-success step that updates the UI and leaves this screen.
     */
    private static final int UPDATE_UI = 123;
    /**
     * Shown while registration runs; dismissed by DISMISS_DIALOG.
     */
    private ProgressDialog mProgressDialog;
    private static final int DISMISS_DIALOG = 111;

    /**
     * Used only for the network check before registering.
     */
    private AppContext appContext;
    /**
     * Main-thread handler: DISMISS_DIALOG closes whichever progress dialogs exist, and UPDATE_UI
     * performs the switch after a successful login.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISMISS_DIALOG:
                    // Each dialog is checked for null because either may not have been created yet
                    // when this message arrives.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }
                    break;
                case UPDATE_UI:
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }
                    // Passes UIHelper.PAGE_SETTING to Main.updateFragment before moving on to the
                    // nickname screen.
                    Main.updateFragment(UIHelper.PAGE_SETTING);
                    Intent intent = new Intent(getApplicationContext(),
                            ActivityNicknameSetting.class);
                    startActivity(intent);
                    // The result code is set before finish so the calling activity receives 111.
                    setResult(111);
                    finish();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_register);
        appContext = (AppContext) getApplication();
        initView();
        String phoneNumber = getIntent().getStringExtra("phoneNumber");
        et_username_reg.setText(phoneNumber);
        // The phone number comes from the caller and cannot be edited on this screen.
        et_username_reg.setEnabled(false);
        // The countdown starts when the screen opens, so the code link stays disabled for the
        // first 60 seconds.
        TimeCount time = new TimeCount(60000, 1000);
        time.start();
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        bt_back = (Button) findViewById(R.id.bt_back);
        et_username_reg = (EditText) findViewById(R.id.username_reg);
        et_password_reg = (EditText) findViewById(R.id.password_reg);
        bt_register_reg = (Button) findViewById(R.id.bt_register_reg);
        tv_get_checkcode = (TextView) findViewById(R.id.tv_get_checkcode);
        et_checkcode_reg = (EditText) findViewById(R.id.checkcode_reg);
        tv_get_checkcode.setOnClickListener(this);
        bt_register_reg.setOnClickListener(this);
        bt_back.setOnClickListener(this);
    }

    private void login(final String username, final String password) {
        loginDialog = ProgressDialog.show(this, "", "正在登陆......");
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        // The stored device id is sent with every request, or an empty string if none has been
        // saved.
        String imei = AppConfig.getSharedPreferences(getApplicationContext())
                .getString("imei", "");
        params.put("imei", imei);
        client.post("https://app-backend.example/api/?do=login", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable error, String content) {
                        handler.sendEmptyMessage(DISMISS_DIALOG);
                        UIHelper.ToastMessage(getApplicationContext(), "登录失败");
                    };
                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            // getBoolean throws JSONException if "result" is missing; that is only
                            // printed, and no message is shown.
                            boolean result = jsonObject.getBoolean("result");
                            if (result) {
                                int uid = jsonObject.getInt("user_id");
                                MiPushClient.setAlias(getApplicationContext(),
                                        "" + uid, null);
                                SharedPreferences sp = AppConfig
                                        .getSharedPreferences(getApplicationContext());
                                // The previous user_id (or -1 if there was none) is copied to
                                // user_id_old before being overwritten, so the order of these two
                                // writes matters.
                                sp.edit().putInt("user_id_old",
                                        sp.getInt("user_id", -1)).commit();
                                sp.edit().putInt("user_id", uid).commit();
                                Message msg = Message.obtain();
                                msg.what = UPDATE_UI;
                                // handleMessage is called directly rather than sent, so the UI
                                // switch runs within this callback before checkUnPostRecord.
                                handler.handleMessage(msg);
                                LoginUtils.checkUnPostRecord(ActivityRegister.this);
                            } else {
                                // On a false result, the server's msg field is shown as the error.
                                UIHelper.ToastMessage(getApplicationContext(),
                                        jsonObject.get("msg").toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_back:
                finish();
                break;
            case R.id.tv_get_checkcode:
                final String phoneStr = et_username_reg.getText().toString();
                // A new code is requested only for a number that isMobile accepts; otherwise a
                // prompt is shown.
                if (StringUtils.isMobile(phoneStr)) {
                    // A fresh countdown disables the link for 60 seconds; it is kept final so the
                    // failure branch can cancel it.
                    final TimeCount time = new TimeCount(60000, 1000);
                    time.start();
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("username", phoneStr);
                    String imei = AppConfig.getSharedPreferences(getApplicationContext())
                            .getString("imei", "");
                    params.put("imei", imei);
                    client.post("https://app-backend.example/api/?do=reg_auth", params,
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, String content) {
                                    // If the server refuses, its message is shown and the link is
                                    // re-enabled at once instead of waiting out the countdown.
                                    if (JSONUtils.getResult(content)) {
                                        UIHelper.ToastMessage(getApplicationContext(), "请等待验证短信");
                                    } else {
                                        UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
                                        resetTextView();
                                        time.cancel();
                                    }
                                }
                            });
                } else {
                    UIHelper.ToastMessage(getApplicationContext(), "请输入正确的手机号");
                }
                break;
            case R.id.bt_register_reg:
                //用户注册
                final String username_reg = et_username_reg.getText().toString();
                final String password_reg = et_password_reg.getText().toString();
                String checkcode_reg = et_checkcode_reg.getText().toString();
                // Checks run in order (network, code, username, password), and the first failure
                // shows a message and stops without sending anything.
                if (!appContext.isNetWorkConnected()) {
                    UIHelper.ToastMessage(getApplicationContext(), "请先连接网络");
                    break;
                }
                if (StringUtils.isEmpty(checkcode_reg)) {
                    UIHelper.ToastMessage(getApplicationContext(), "请填写验证码");
                    break;
                }
                if (StringUtils.isEmpty(username_reg)) {
                    UIHelper.ToastMessage(getApplicationContext(), "用户名不能为空");
                    break;
                }
                if (StringUtils.isEmpty(password_reg)) {
                    UIHelper.ToastMessage(getApplicationContext(), "密码不能为空");
                    break;
                }
                mProgressDialog = ProgressDialog.show(this, "", "注册中，请稍后......");
                AsyncHttpClient client_reg = new AsyncHttpClient();
                RequestParams params_reg = new RequestParams();
                params_reg.put("username", username_reg);
                params_reg.put("password", password_reg);
                params_reg.put("authcode", checkcode_reg);
                // The nickname is sent empty; the nickname screen opened after login is where it
                // gets set.
                params_reg.put("nickname", "");
                String imei = AppConfig.getSharedPreferences(getApplicationContext())
                        .getString("imei", "");
                params_reg.put("imei", imei);
                client_reg.post("https://app-backend.example/api/?do=register_web", params_reg,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                // The registration dialog is dismissed before the response is
                                // read, on both success and failure.
                                handler.sendEmptyMessage(DISMISS_DIALOG);
                                int userId = JSONUtils.getUserId(content);
                                //生成用户Id成功
                                if (JSONUtils.getResult(content)) {
                                    // launch and login are both asynchronous, so their responses
                                    // may arrive in either order.
                                    launch(userId);
                                    login(username_reg, password_reg);
                                } else {
                                    UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable error,
                                                  String content) {
                                // A transport failure shows a generic retry message and clears the
                                // dialogs.
                                UIHelper.ToastMessage(getApplicationContext(), "请重试");
                                handler.sendEmptyMessage(DISMISS_DIALOG);
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Reports the new user id, the literal token "null", the platform and the channel code from
     * app metadata, then stores the server's show_last_carno flag in preferences.
     */
    private void launch(int userid) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userid", "" + userid);
        params.put("token", "null");
        params.put("device", "android");
        String channel = MetaDataUtils.getChannelCode(getApplicationContext());
        params.put("source", channel);
        String imei = AppConfig.getSharedPreferences(getApplicationContext())
                .getString("imei", "");
        params.put("imei", imei);
        client.post("https://app-backend.example/api/?do=launch", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        SharedPreferences sp = AppConfig.getSharedPreferences(getApplicationContext());
                        sp.edit().putBoolean("show_last_carno", JSONUtils.showLastCarno(content)).commit();
                    }
                });
    }

    /*计时器*/
    class TimeCount extends CountDownTimer {
        /**
         * Counts down from the given total, for example 60000 ms, with ticks every
         * countDownInterval.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // When the countdown ends, the link's label, background and clickability are restored
            // so a new code can be requested.
            tv_get_checkcode.setText("重新验证");
            tv_get_checkcode.setBackgroundResource(R.drawable.button_reg_select);
            tv_get_checkcode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Each tick keeps the link disabled and shows the seconds left; for example, 59000 ms
            // shows "59秒".
            tv_get_checkcode.setClickable(false);
            tv_get_checkcode.setBackgroundResource(R.drawable.wenweizhi_hl);
            tv_get_checkcode.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * Does the same reset as TimeCount.onFinish, for when the server rejects a code request before
     * the countdown ends.
     */
    private void resetTextView() {
        tv_get_checkcode.setText("重新验证");
        tv_get_checkcode.setBackgroundResource(R.drawable.button_reg_select);
        tv_get_checkcode.setClickable(true);
    }
}

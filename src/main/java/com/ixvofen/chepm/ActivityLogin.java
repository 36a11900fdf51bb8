/*
 * Shows a login form and signs the user in with a POST to the server. The login button and the
 * Enter key on the password field run the same checks in the same order: network connected, then
 * username, then password. Only then does `login` run, which shows a progress dialog, hides the
 * keyboard and posts the credentials with the stored imei. Both HTTP callbacks close the dialog
 * through `handler`. On a successful result the cache is refilled with the new user info, the push
 * alias and stored user ids are updated, and the PAGE_SETTING message switches the main page and
 * closes this screen.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.app.AppContext;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.fragment.FragmentSetting;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.LoginUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.InputMethodRelativeLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiaomi.mipush.sdk.MiPushClient;

public class ActivityLogin extends BaseActivity implements View.OnClickListener,
        InputMethodRelativeLayout.OnSizeChangedListenner, View.OnTouchListener {

    /**
     * Local message codes for `handler`. They are compared with msg.what, while the page index for
     * Main travels separately in arg1.
     */
    private static final int PAGE_SETTING = 111;
    private static final int DISMISS_DIALOG = 222;
    AppContext appContext;
    private RelativeLayout layout;
    private TextView tv_forget_password;
    private TextView tv_register;
    private Button bt_login;
    private Button bt_back;
    private Button bt2register;
    private EditText et_username;
    private EditText et_password;
    private ImageView iv_register_title;
    private ProgressDialog progressDialog;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISMISS_DIALOG:
                    // `progressDialog` stays null until the first login, so the null check is
                    // needed before isShowing().
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case PAGE_SETTING:
                    // arg1 holds the page index set by the sender, UIHelper.PAGE_SETTING in
                    // `login`.
                    Main.updateFragment(msg.arg1);
                    FragmentSetting.LoadUserInfo();      // 刷新已登陆页面
                    ActivityLogin.this.finish();            // 结束登陆页面
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_login);
        super.onCreate(savedInstanceState);

        appContext = (AppContext) getApplication();

        layout = (RelativeLayout) findViewById(R.id.loginpage);
        tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
        tv_register = (TextView) findViewById(R.id.tv_register);
        et_username = (EditText) findViewById(R.id.username);
        et_password = (EditText) findViewById(R.id.password);
        // These checks repeat those in onClick, so any change to validation has to be made in both
        // places.
        et_password.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Matching only ACTION_DOWN makes one Enter press start one login rather than one
                // for the press and one for the release.
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    String username = et_username.getText().toString();
                    String password = et_password.getText().toString();

                    if (!appContext.isNetWorkConnected())
                        UIHelper.ToastMessage(getApplicationContext().getApplicationContext(), "请先连接网络");
                    else if (StringUtils.isEmpty(username))
                        UIHelper.ToastMessage(getApplicationContext(), "用户名不能为空");
                    else if (StringUtils.isEmpty(password))
                        UIHelper.ToastMessage(getApplicationContext(), "密码不能为空");
                    else
                        login(v, username, password);

                }
                // Returning false leaves the key event to the field's default handling as well.
                return false;
            }
        });

        bt2register = (Button) findViewById(R.id.bt_to_register);
        bt_login = (Button) findViewById(R.id.bt_login);
        bt_back = (Button) findViewById(R.id.bt_back);
        iv_register_title = (ImageView) findViewById(R.id.iv_register_title);

        // Touching either field hides the register title image through onTouch.
        et_username.setOnTouchListener(this);
        et_password.setOnTouchListener(this);

        bt_back.setOnClickListener(this);
        bt_login.setOnClickListener(this);
        bt2register.setOnClickListener(this);
        tv_forget_password.setOnClickListener(this);
        tv_register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back:
                this.finish();
                break;

            case R.id.bt_login:

                String username = et_username.getText().toString();
                String password = et_password.getText().toString();

                if (!appContext.isNetWorkConnected())
                    UIHelper.ToastMessage(getApplicationContext().getApplicationContext(), "请先连接网络");
                else if (StringUtils.isEmpty(username))
                    UIHelper.ToastMessage(getApplicationContext(), "用户名不能为空");
                else if (StringUtils.isEmpty(password))
                    UIHelper.ToastMessage(getApplicationContext(), "密码不能为空");
                else
                    login(v, username, password);
                break;

            case R.id.username:
                iv_register_title.setVisibility(View.GONE);
                break;
            case R.id.password:
                iv_register_title.setVisibility(View.GONE);
                break;
            // Both register controls open phone registration and finish this screen, so going back
            // from registration does not return here.
            case R.id.bt_to_register:
            case R.id.tv_register:
                Intent registerIntent = new Intent(getApplicationContext(), ActivityRegisterPhone.class);
                startActivity(registerIntent);
                finish();
                break;
            // Unlike registration, password recovery leaves the login screen open underneath.
            case R.id.tv_forget_password:
                Intent intent = new Intent(getApplicationContext(), ActivityPasswordFind.class);
                startActivity(intent);

                break;

            default:
                break;
        }
    }

    /* 登陆 */

    private void login(final View v, String username, String password) {
        // The dialog stays up until `handler` receives DISMISS_DIALOG from one of the two HTTP
        // callbacks.
        progressDialog = ProgressDialog.show(this, "", "正在登陆...");

        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The token comes from the view that triggered the login, which is either the button or
        // the password field.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("username", "" + username);
        params.put("password", "" + password);

        // The imei is sent exactly as stored in shared preferences, or as the default when it was
        // never saved.
        String imei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
        params.put("imei", imei);
        client.post("https://carapp.example/api/?do=login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                UIHelper.ToastMessage(getApplicationContext(), "网络错误，请重试");
                ActivityLogin.this.handler.sendEmptyMessage(DISMISS_DIALOG);
            }

            @Override
            public void onSuccess(String content) {
                // The dialog is dismissed before parsing, so it closes whatever the response
                // contains.
                ActivityLogin.this.handler.sendEmptyMessage(DISMISS_DIALOG);

                ACache mCache = ACache.get(getApplicationContext());
                // The three remove calls are followed by clear(), which empties the whole cache.
                // The new userinfo is written afterwards, so it is the only entry left.
                if (JSONUtils.getResult(content)) { // 登录失败时保留缓存（草稿、位置）
                    mCache.remove("carList");
                    mCache.remove("userinfo");
                    mCache.remove("letterList");
                    mCache.clear();

                    mCache.put("userinfo", JSONUtils.getUserInfo(content));
                }
                // An empty JSON array is rewritten as an empty object so it parses into CountData.
                // For example "[]" becomes "{}". This runs whether or not the login succeeded.
                String countDataStr = JSONUtils.getCountData(content).replace("[]", "{}");
                if (null != countDataStr && countDataStr.length() > 0) {
                    CountData countData = JSON.parseObject(countDataStr, CountData.class);
                    if (null != countData) {
                        // Receivers of this action get the parsed CountData as a Serializable
                        // extra under "countData".
                        Intent intent = new Intent("com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("countData", countData);
                        intent.putExtras(bundle);
                        sendBroadcast(intent);
                    }
                }

                if (JSONUtils.getResult(content)) {
                    int uid = JSONUtils.getUserId(content);

                    // The push alias is the user id as a string, so uid 42 gives alias "42".
                    MiPushClient.setAlias(getApplicationContext(), "" + uid, null);

                    SharedPreferences sp = AppConfig.getSharedPreferences(getApplicationContext());
                    // The previous user_id, or -1 if there was none, must be read and saved as
                    // user_id_old before user_id is overwritten. The commits are synchronous, so
                    // the values are on disk when the next line runs.
                    sp.edit().putInt("user_id_old", sp.getInt("user_id", -1)).commit();
                    sp.edit().putInt("user_id", uid).commit();  // 同步写完后提交

                    Message msg = Message.obtain();
                    msg.what = PAGE_SETTING;
                    msg.arg1 = UIHelper.PAGE_SETTING;
                    // handleMessage is called directly rather than sent. The page switch, the
                    // settings reload and finish() therefore run before checkUnPostRecord.
                    // finish() only requests closing, so the activity can still be passed on.
                    ActivityLogin.this.handler.handleMessage(msg);

                    LoginUtils.checkUnPostRecord(ActivityLogin.this);
                } else {
                    // On a failed result the server's own message is shown to the user.
                    UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
                }

            }
        });
    }

    @Override
    public void onSizeChange(boolean keyboardShown, int w, int h) {
        UIHelper.ToastMessage(getApplicationContext(),"onSizeChange");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        iv_register_title.setVisibility(View.GONE);
        return false;
    }


}

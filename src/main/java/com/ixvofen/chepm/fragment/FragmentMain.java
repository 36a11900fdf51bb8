/*
 * Runs the home screen: a pull-to-refresh timeline list whose header shows the user's nickname,
 * avatar, city and trip-mode controls, plus a title bar that fades in once the header scrolls
 * away. Most state sits in static fields (list view, row list, user map, adapter, cache, handler)
 * so the public static loaders can update the screen, which means onActivityCreated must run
 * before any of them. Rows first come from ACache for an instant display, then from HTTP posts
 * whose replies become Messages applied by the static handler, which rebuilds or extends the
 * adapter. A broadcast receiver, location callbacks and activity results feed the same handler for
 * likes, new posts, city and avatar changes.
 */
package com.ixvofen.chepm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.ixvofen.chepm.ActivityChePMDetail;
import com.ixvofen.chepm.ActivityChePMPost;
import com.ixvofen.chepm.ActivityChePMSearch;
import com.ixvofen.chepm.ActivityCitySelector;
import com.ixvofen.chepm.ActivityFriendList;
import com.ixvofen.chepm.ActivityImagePost;
import com.ixvofen.chepm.ActivityMapPos;
import com.ixvofen.chepm.ActivityMorePage;
import com.ixvofen.chepm.ActivityPersonalInfo;
import com.ixvofen.chepm.ActivitySendLetter;
import com.ixvofen.chepm.ActivityViolationPage;
import com.ixvofen.chepm.Main;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.ActivityTripTimeSelect;
import com.ixvofen.chepm.ActivityTripModeDialog;
import com.ixvofen.chepm.adapter.ListMainPageAdapter;
import com.ixvofen.chepm.adapter.ListTimeLineAdapter;
import com.ixvofen.chepm.adapter.TripModeAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.CarLife;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.ChePM_TimeLine;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.bean.FromTo;
import com.ixvofen.chepm.bean.LocationBean;
import com.ixvofen.chepm.bean.More;
import com.ixvofen.chepm.bean.TimeLine;
import com.ixvofen.chepm.bean.TimeLineReply;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.bean.UserInfoMap;
import com.ixvofen.chepm.pulllistview.XListView;
import com.ixvofen.chepm.pulllistview.XListView.IXListViewListener;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.ImageDownLoader;
import com.ixvofen.chepm.utils.ImageDownLoader.onImageLoaderListener;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.NativeImageLoader;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面 首页
 */
@SuppressLint("HandlerLeak")
public class FragmentMain extends Fragment implements IXListViewListener, OnTouchListener, OnItemClickListener, OnClickListener, AnimationListener, AMapLocationListener, OnScrollListener, OnCheckedChangeListener {

    /**
     * Output file for the cropped avatar. cropImageUri creates it just before starting the crop
     * screen, and the CROP_PIC result checks whether it exists to tell a finished crop from a
     * cancelled one.
     */
    private File tempFile;
    /**
     * Request codes for startActivityForResult and handler message codes share this block. The
     * handler switches on TIME_LINE, UPDATE_USER_INFO, DISMISS_PROGRESSDIALOG, UPDATE_TIMELINE,
     * UPDATE_ZAN_LIST, REQUEST_OK, NO_MORE_CONTENT and UPDATE_LOCATION. REFRESH_FAILE travels in
     * arg2 and UNZAN in arg1. CROP_PIC, CHANGE_AVATAR_MAIN, TRIP_MODE, MORE_PAGE and
     * CHANGE_TIMELINE_CITY are used as request codes.
     */
    private static final int CROP_PIC = 888;
    private static final int CHANGE_AVATAR_MAIN = 777;
    private static final int TIME_LINE = 333;
    private static final int UPDATE_USER_INFO = 222;
    private static final int DISMISS_PROGRESSDIALOG = 444;
    private static final int UPDATE_TIMELINE = 555;
    private static final int MORE_PAGE = 4387;
    private static final int UPDATE_ZAN_LIST = 666;
    private static final int REQUEST_OK = 999;
    private static final int NO_MORE_CONTENT = 123456;
    private static final int REFRESH_FAILE = 111;
    private static final int UNZAN = 12345;
    private static final int TRIP_MODE = 123;
    private static final int UPDATE_LOCATION = 1000;
    /**
     * Public request code for the city selector. Its result carries a cityCode that triggers a
     * first-page reload for that city.
     */
    public static final int CHANGE_TIMELINE_CITY = 6182;

    /**
     * Full URL returned by the avatar upload. Only its last path segment is sent to the server as
     * the new avatar key.
     */
    private String imageURL;
    private static String loginMessage;
    /**
     * Last response parsed from the 'timeline' cache entry. UPDATE_TIMELINE reuses it, or creates
     * one when it is null, to write the list back to that cache after a new post is prepended.
     */
    private static UserInfoMap usersMap;
    private static UserInfo mUserInfo;
    /**
     * Rows shown in the list. A first-page load replaces it and load-more appends to it. Item
     * clicks, likes and comments index into it directly, so its indices must stay aligned with the
     * adapter's rows.
     */
    private static List<TimeLine> timeLineList;
    /**
     * Adapter attached to the list. It is rebuilt on every first-page load and otherwise only
     * notified of changes.
     */
    private static ListTimeLineAdapter adapter;
    private static ListMainPageAdapter timeLineAdapter;

    /**
     * Single client reused for the trip-mode popup's requests. It is created once in
     * onActivityCreated.
     */
    private AsyncHttpClient tripClient;
    private static XListView mListView;

    /**
     * App preferences. 'public' selects the feed: 0 means circle, and any other value, including
     * the -1 default, means square. The same store also holds 'lastRefreshTime', 'TripMode' and
     * 'imei'.
     */
    private static SharedPreferences sp;

    private boolean isFirstEnter = true;
    /**
     * Read or written only by the animation callbacks. onAnimationEnd resets mIsAnim to false.
     */
    private boolean mIsTitleHide = false;
    private boolean mIsAnim = false;

    /**
     * Latest scroll position and visible count, recorded by onScroll.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;

    private static TextView tv_nickname;
    private static TextView tv_position;
    /**
     * Maps a user id to a profile so the adapter can render each row's author. A first-page load
     * replaces it, load-more merges into it, and UPDATE_TIMELINE adds the user's own profile.
     */
    private static Map<Integer, UserInfo> map;
    /**
     * Screen width in pixels minus 80, passed to each new adapter. It is set once in
     * onActivityCreated.
     */
    private static int width;
    /**
     * Current user id, refreshed from preferences by several loaders before use. A value of -1
     * means nobody is logged in.
     */
    private static int userid;

    /**
     * Static copies of the host activity, so the static methods and the static handler can show
     * toasts, read preferences and build adapters. Both are set in onActivityCreated.
     */
    private static Context context;
    private static Activity activity;

    private RadioGroup rg_timeline_top;
    private RadioButton rb_square;
    private RadioButton rb_circle;
    private RadioButton rb_mid_square;
    private RadioButton rb_mid_circle;
    private ImageView iv_search;
    private ImageView iv_search_title;
    private static ImageView iv_avatar;
    private ImageView iv_tripmode;
    private ImageView iv_trip_mode_item_walk;
    private ImageView iv_trip_mode_item_bike;
    private ImageView iv_trip_mode_item_car;
    private ImageView iv_trip_mode_item_bus;
    private ImageView trip_mode_text;
    private RelativeLayout rl_selector;
    private FrameLayout fl_title;
    private RelativeLayout rl_title;
    private ImageView iv_tripmode_title;
    private TextView tv_search_detail;
    private TextView tv_complain_detail;
    private TextView tv_traffic_map;
    private TextView tv_violation_detail;
    /**
     * Looked up only when initPaintEgg runs, that is, only for the user ids checked in initView.
     */
    private static ImageView paint_egg;

    private static LinearLayout ll_pos;
    /**
     * Header view owned by Main. Its child views are looked up here, and it becomes the list's
     * first added header.
     */
    private static View topView;
    /**
     * Spinner inside the second added list header. It is shown during spinner-enabled first-page
     * loads and hidden by DISMISS_PROGRESSDIALOG.
     */
    private static ProgressBar progressHeader;
    /**
     * Modal dialog shown while an avatar uploads or a timeline record loads.
     * DISMISS_PROGRESSDIALOG, REQUEST_OK, TIME_LINE and NO_MORE_CONTENT each close it when it is
     * showing.
     */
    private static ProgressDialog progressDialog;
    /**
     * Disk cache for the 'userinfo', 'timeline', 'timeLine_public', 'timeLine_circle', 'city',
     * 'location', 'location_citycode' and 'car_life' entries read in this class.
     */
    private static ACache mCache;
    /**
     * Both popups are built lazily on their first show and reused afterwards.
     */
    private PopupWindow popup;
    private PopupWindow popupTripMode;

    private float lastX = 0;
    private float lastY = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    /**
     * Fills the fields every static method depends on, so the order matters. context is set before
     * the receiver registers on it. mCache is set before initView, initPosition and the loaders
     * read it. initView must run before loadUserInfo and loadTimeLine, because both write into the
     * views it looks up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        tripClient = new AsyncHttpClient();
        registerTimeLineReceiver();

        activity = getActivity();
        sp = AppConfig.getSharedPreferences(getActivity());

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Example: a display 1080 pixels wide gives width 1080 - 80 = 1000 for the adapter.
        width = wm.getDefaultDisplay().getWidth() - 80;
        mListView = (XListView) getActivity().findViewById(R.id.lv_main_timeline);
        // Load-more starts off. The TIME_LINE handler turns it on once the list holds ten or more
        // rows.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(this);
        // The list has no adapter until the first TIME_LINE message creates one.
        mListView.setAdapter(null);
        mListView.setOnScrollListener(this);
        mListView.setFooterDividersEnabled(false);
        mListView.setHeaderDividersEnabled(false);
        // Stored in a static field so static methods, which have no fragment to call getString on,
        // can still toast the login prompt.
        loginMessage = FragmentMain.this.getString(R.string.please_login);
        mCache = ACache.get(context);
        initView();
        initPosition();
        loadUserInfo();
        loadTimeLine(false);
    }

    /**
     * Shows the last cached city at once, so the label is not blank while waiting for a fix. It
     * then asks the location proxy for a network fix with interval -1 and distance 15. The fix
     * arrives in onLocationChanged(AMapLocation), which refreshes the cache and the label.
     */
    private void initPosition() {
        String city = mCache.getAsString("city");
        if (city != null && city.length() != 0) {
            tv_position.setText(city);
        }
        LocationManagerProxy mLocationManagerProxy = LocationManagerProxy.getInstance(getActivity());
        mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
    }

    /**
     * The host activity must implement OnCommentAddListener. Otherwise attachment fails at once
     * with a ClassCastException, before any view setup runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnCommentAddListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    OnCommentAddListener mCallback;

    /**
     * Contract the host activity must implement for a reply added at a given timeline position.
     */
    public interface OnCommentAddListener {
        public void onCommentAdded(TimeLineReply timeLineReply, int position);
    }

    /**
     * Pairs with registerTimeLineReceiver: the receiver was registered on this same activity, so
     * it is unregistered here, before super.onDestroy. Pending croutons are cancelled first.
     */
    @Override
    public void onDestroy() {
        Crouton.cancelAllCroutons();
        getActivity().unregisterReceiver(chepmReceiver);
        super.onDestroy();
    }

    /**
     * Switches the list to refresh-only mode: pull-down still works and load-more is off. It does
     * nothing while mListView is still null, before onActivityCreated.
     */
    public static void updateListViewStatus() {
        if (mListView != null) {
            mListView.setPullLoadEnable(false);
            mListView.setPullRefreshEnable(true);
        }
    }

    /**
     * Fills the header from the cached profile first, so it appears without a network round trip.
     * With no login (uid -1) it only toasts the login prompt and closes any showing progress
     * dialog. When logged in it applies the cache again, or, when nothing is cached, fetches the
     * profile from the server, which then updates the header through UPDATE_USER_INFO.
     */
    public static void loadUserInfo() {

        userid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
        String userInfoStr = mCache.getAsString("userinfo");

        if (userInfoStr != null && userInfoStr.length() > 0) {
            UserInfo user = JSON.parseObject(userInfoStr, UserInfo.class);
            initUserInfo(user);
        }

        if (userid == -1) {
            UIHelper.ToastMessage(context, loginMessage);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            if (userInfoStr != null && userInfoStr.length() > 0) {
                UserInfo user = JSON.parseObject(userInfoStr, UserInfo.class);
                initUserInfo(user);
            } else {
                // Reached only with an empty 'userinfo' cache. The server reply also writes that
                // cache, so later calls take the cached branch.
                FragmentMain.loadUserInfo("https://service.example/api/?do=get_user_info", userid);
            }
        }
    }

    /**
     * Resets the header to its logged-out look. It needs initView to have run, since it writes to
     * the static header views.
     */
    public static void clearUserInfo() {
        tv_nickname.setText("请登录");
        iv_avatar.setImageResource(R.drawable.avatar_main_page);
    }

    /**
     * Shows a profile's nickname and avatar. An empty avatar key uses the bundled placeholder.
     * Otherwise the bitmap downloadImage returns is applied straight away, with the placeholder
     * for null, and the listener may set the image again when it calls back with a result. The
     * listener also falls back to the placeholder for a null bitmap.
     */
    public static void initUserInfo(UserInfo user) {
        tv_nickname.setText(user.getNickname());
        if (user.getAvatar() == null || user.getAvatar().length() == 0) {
            iv_avatar.setImageResource(R.drawable.avatar_main_page);
        } else {
            ImageDownLoader loader = new ImageDownLoader(context);
            Bitmap bitmap = loader.downloadImage("http://service.example/picsrv/show.php?key=" + user.getAvatar(),
                    new onImageLoaderListener() {
                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            if (bitmap != null) {
                                iv_avatar.setImageBitmap(bitmap);
                            } else {
                                iv_avatar.setImageResource(R.drawable.avatar_main_page);
                            }
                        }
                    }, true);
            if (bitmap != null) {
                iv_avatar.setImageBitmap(bitmap);
            } else {
                iv_avatar.setImageResource(R.drawable.avatar_main_page);
            }

        }
    }

    /**
     * Chooses how to start a timeline load from the login state, the 'public' flag and the cache.
     * Example: a logged-in user with 'public' 0 and no cached 'timeline' waits 1000 ms, then
     * requests start 0 with public 0. Guests load only the square feed, as user 0.
     */
    public static void loadTimeLine(final boolean showDialog) {
        String timeLineStr = mCache.getAsString("timeline");

        final int userid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
        final int squareCircle = AppConfig.getSharedPreferences(context).getInt("public", -1);

        if (userid == -1) {
            mListView.setPullLoadEnable(false);
            mListView.setPullRefreshEnable(true);
            // Guests in circle mode load nothing: the circle feed needs a login.
            if (squareCircle == 0) {
                // 朋友圈
            } else {
                // 广场 查看当前位置的时间轴
                loadTimeLine("https://service.example/api/?do=timeline", 0, 0, 1, showDialog, null);
            }
        } else {
            if (timeLineStr != null && timeLineStr.length() > 0) {
                mListView.setPullLoadEnable(true);
                mListView.setPullRefreshEnable(true);
                // The cached 'timeline' entry is shown right away as a replacing first page (arg1
                // 0) before the fresh request goes out. handleMessage is called directly, so this
                // runs synchronously instead of being queued.
                usersMap = JSON.parseObject(timeLineStr, UserInfoMap.class);
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.what = TIME_LINE;
                msg.obj = usersMap;
                handler.handleMessage(msg);

                if (squareCircle == 0) {
                    // 朋友圈
                    loadTimeLine("https://service.example/api/?do=timeline", userid, 0, 0, showDialog, null);
                } else {
                    // 广场
                    loadTimeLine("https://service.example/api/?do=timeline", userid, 0, 1, showDialog, null);
                }

            } else {
                mListView.setPullLoadEnable(true);
                mListView.setPullRefreshEnable(true);
                // With nothing cached, the request is posted through the handler with a 1000 ms
                // delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (squareCircle == 0) {
                            loadTimeLine("https://service.example/api/?do=timeline", userid, 0, 0, showDialog, null);
                        } else {
                            loadTimeLine("https://service.example/api/?do=timeline", userid, 0, 1, showDialog, null);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Binds header and title-bar views, wires click listeners, sets both radio pairs to match the
     * stored 'public' flag, and adds two list headers: topView first, then the progress header.
     * onItemClick's fixed offset depends on the headers in front of the rows, so adding or
     * removing a header here changes the row mapping.
     */
    public void initView() {
        topView = Main.topView;
        int userId = AppConfig.getUid(sp);
        // The extra long-press view is set up only for these three user ids.
        if (userId == 9 || userId == 20 || userId == 71) {
            initPaintEgg();
        }
        tv_nickname = (TextView) topView.findViewById(R.id.tv_nickname);
        tv_position = (TextView) topView.findViewById(R.id.tv_position);
        trip_mode_text = (ImageView) topView.findViewById(R.id.trip_mode_text);
        iv_avatar = (ImageView) topView.findViewById(R.id.iv_avatar);
        iv_search = (ImageView) topView.findViewById(R.id.iv_search);
        iv_tripmode = (ImageView) topView.findViewById(R.id.iv_tripmode);
        iv_trip_mode_item_walk = (ImageView) topView.findViewById(R.id.trip_mode_item_walk);
        iv_trip_mode_item_bike = (ImageView) topView.findViewById(R.id.trip_mode_item_bike);
        iv_trip_mode_item_bus = (ImageView) topView.findViewById(R.id.trip_mode_item_bus);
        iv_trip_mode_item_car = (ImageView) topView.findViewById(R.id.trip_mode_item_car);
        tv_search_detail = (TextView) topView.findViewById(R.id.tv_search_detail);
        tv_complain_detail = (TextView) topView.findViewById(R.id.tv_complain_detail);
        tv_traffic_map = (TextView) topView.findViewById(R.id.tv_traffic_map);
        tv_violation_detail = (TextView) topView.findViewById(R.id.tv_violation_detail);
        rl_selector = (RelativeLayout) topView.findViewById(R.id.rl_selector);
        iv_search_title = (ImageView) getActivity().findViewById(R.id.iv_search_title);
        iv_tripmode_title = (ImageView) getActivity().findViewById(R.id.iv_tripmode_title);
        rg_timeline_top = (RadioGroup) getActivity().findViewById(R.id.rg_timeline_top);
        rg_timeline_top.setOnCheckedChangeListener(this);
        rb_square = (RadioButton) getActivity().findViewById(R.id.rb_square);
        rb_circle = (RadioButton) getActivity().findViewById(R.id.rb_circle);
        rb_mid_circle = (RadioButton) topView.findViewById(R.id.rb_mid_circle);
        rb_mid_square = (RadioButton) topView.findViewById(R.id.rb_mid_square);
        // Feed switching is driven by these click listeners. The RadioGroup's checked-change
        // callback, onCheckedChanged, has an empty body.
        rb_square.setOnClickListener(new OnRadioClickListener());
        rb_circle.setOnClickListener(new OnRadioClickListener());

        rb_mid_circle.setOnClickListener(new OnRadioClickListener());
        rb_mid_square.setOnClickListener(new OnRadioClickListener());

        // A 'public' value of 0 selects circle; anything else, including the -1 default, selects
        // square. The title-bar pair and the mid-header pair are styled to the same state, since
        // OnRadioClickListener keeps them in step.
        int squareCircle = AppConfig.getSharedPreferences(context).getInt("public", -1);
        if (squareCircle == 0) {
            rb_circle.setChecked(true);
            rb_square.setChecked(false);
            rb_square.setTextColor(getResources().getColor(R.color.black));
            rb_circle.setTextColor(getResources().getColor(R.color.white));
            rb_square.setBackgroundResource(R.drawable.left);
            rb_circle.setBackgroundResource(R.drawable.right_hl);

            rb_mid_circle.setChecked(true);
            rb_mid_square.setChecked(false);
            rb_mid_square.setTextColor(getResources().getColor(R.color.black));
            rb_mid_circle.setTextColor(getResources().getColor(R.color.yellow_title));
            rb_mid_square.setBackgroundResource(R.drawable.timeline_left);
            rb_mid_circle.setBackgroundResource(R.drawable.timeline_right_hl);

        } else {
            rb_circle.setChecked(false);
            rb_square.setChecked(true);
            rb_square.setTextColor(getResources().getColor(R.color.white));
            rb_square.setBackgroundResource(R.drawable.left_hl);
            rb_circle.setTextColor(getResources().getColor(R.color.black));
            rb_circle.setBackgroundResource(R.drawable.right);

            rb_mid_circle.setChecked(false);
            rb_mid_square.setChecked(true);
            rb_mid_square.setTextColor(getResources().getColor(R.color.yellow_title));
            rb_mid_circle.setTextColor(getResources().getColor(R.color.black));
            rb_mid_square.setBackgroundResource(R.drawable.timeline_left_hl);
            rb_mid_circle.setBackgroundResource(R.drawable.timeline_right);

        }

        fl_title = (FrameLayout) getActivity().findViewById(R.id.fl_title);
        rl_title = (RelativeLayout) getActivity().findViewById(R.id.rl_title);
        rl_title.setOnClickListener(this);
        iv_avatar.setOnClickListener(this);
        iv_search.setOnClickListener(this);
        iv_tripmode.setOnClickListener(this);
        iv_trip_mode_item_bike.setOnClickListener(this);
        iv_trip_mode_item_bus.setOnClickListener(this);
        iv_trip_mode_item_car.setOnClickListener(this);
        iv_trip_mode_item_walk.setOnClickListener(this);
        tv_search_detail.setOnClickListener(this);
        tv_complain_detail.setOnClickListener(this);
        tv_traffic_map.setOnClickListener(this);
        tv_violation_detail.setOnClickListener(this);
        iv_search_title.setOnClickListener(this);
        iv_tripmode_title.setOnClickListener(this);
        mListView.addHeaderView(topView);
        // The progress header is inflated without a parent and starts hidden. loadTimeLine shows
        // it for first pages when asked to.
        View progressHeaderLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_main_progress, null);
        progressHeader = (ProgressBar) progressHeaderLayout.findViewById(R.id.progressbar);
        progressHeader.setVisibility(View.GONE);
        mListView.addHeaderView(progressHeaderLayout);
    }

    /**
     * Uses the view's tag as a two-state flag. Tag 0 shows a transparent image and ignores taps.
     * Tag 1 shows the launcher icon and makes taps open the city selector, whose result comes back
     * as CHANGE_TIMELINE_CITY.
     */
    private void initPaintEgg() {
        paint_egg = (ImageView) topView.findViewById(R.id.paint_egg);
        paint_egg.setTag(0);
        paint_egg.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Stays 0 if reading the tag throws, so a failed read is treated as the hidden
                // state and the press shows the icon.
                int tag = 0;
                try {
                    tag = (Integer) paint_egg.getTag();
                } catch (NullPointerException e) {
                    AppLogger.i("彩蛋出现异常");
                }
                if (tag == 0) {
                    paint_egg.setImageResource(R.drawable.ic_launcher);
                    paint_egg.setTag(1);
                } else {
                    paint_egg.setImageResource(R.drawable.transparent);
                    paint_egg.setTag(0);
                }
                // Returning false leaves the long press unconsumed, so the framework still
                // delivers a click when the finger lifts. That click sees the tag just set by this
                // handler.
                return false;
            }
        });
        paint_egg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is set to 0 before either listener is attached, so this cast always
                // finds an Integer.
                int tag = (Integer) paint_egg.getTag();
                if (tag != 0) {
                    Intent intent = new Intent(getActivity(), ActivityCitySelector.class);
                    startActivityForResult(intent, CHANGE_TIMELINE_CITY);
                }
            }
        });
    }

    /**
     * Posts userid and imei to fetch the profile. The reply's count data, with '[]' turned into
     * '{}' so an empty array parses as an object, is broadcast as MAINPAGE_RECEIVED_ACTION. When
     * 'result' is true, the profile JSON is cached under 'userinfo', the 'isUserInfoUpdate' flag
     * is cleared, and the parsed profile goes to parseUserInfo for display.
     */
    public static void loadUserInfo(String url, int userid) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userid", "" + userid);
        String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
        params.put("imei", imei);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                String countDataStr = JSONUtils.getCountData(content);
                countDataStr = countDataStr.replace("[]", "{}");
                if (countDataStr != null && countDataStr.length() > 0) {
                    CountData countData = JSON.parseObject(countDataStr, CountData.class);
                    if (countData != null) {
                        Intent intent = new Intent("com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("countData", countData);
                        intent.putExtras(bundle);
                        context.sendBroadcast(intent);
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // getBoolean throws JSONException when 'result' is missing or not boolean. The
                    // catch only logs it, so the cache and header stay as they were.
                    boolean result = jsonObject.getBoolean("result");
                    if (result) {
                        String userInfo = JSONUtils.getData(content);
                        ACache.get(context).put("userinfo", userInfo);
                        SharedPreferences sp = AppConfig.getSharedPreferences(context);
                        sp.edit().putBoolean("isUserInfoUpdate", false).commit();
                        mUserInfo = JSON.parseObject(userInfo, UserInfo.class);
                        parseUserInfo(mUserInfo);
                    } else {
                        System.out.println(content);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queues UPDATE_USER_INFO with a 500 ms delay instead of applying it at once, so the header
     * refresh runs later on the handler's looper.
     */
    public static void parseUserInfo(UserInfo userInfo) {
        Message msg = handler.obtainMessage();
        msg.what = UPDATE_USER_INFO;
        msg.obj = userInfo;
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * 清空时间轴
     */
    public static void clearTimeLine() {
        // Acts only when rows exist. It then toasts the login prompt, empties the shared list in
        // place, notifies the adapter, and turns off both pull gestures until the next load
        // enables them.
        if (timeLineList != null && timeLineList.size() > 0) {
            UIHelper.ToastMessage(context, loginMessage);
            timeLineList.clear();
            adapter.notifyDataSetChanged();
            mListView.setPullLoadEnable(false);
            mListView.setPullRefreshEnable(false);
        }
    }

    /**
     * @param url         服务器地址
     * @param userid      用户编号
     * @param start       分页 起始页
     * @param squareCircle 广场或朋友圈 公共或私密
     */
    public static void loadTimeLine(String url, final int userid, final int start, final int squareCircle,
                                    final boolean showDialog, final String cityCode) {
        // The header spinner appears only for logged-in users loading a first page with showDialog
        // set. Guest loads and load-more never show it.
        if (AppConfig.getUid(sp) != -1) {
            if (start == 0 && showDialog) {
                progressHeader.setVisibility(View.VISIBLE);
            }
        }
        // For a first page, the cached page for the chosen feed (public or circle) is rendered
        // before the request, so the list is not blank while waiting. A successful reply replaces
        // it.
        if (start == 0) {
            if (squareCircle == 1) {
                String timelinePublicCache = mCache.getAsString("timeLine_public");
                showCacheTimeLine(start, timelinePublicCache);
            } else {
                String timelineCircleCache = mCache.getAsString("timeLine_circle");
                showCacheTimeLine(start, timelineCircleCache);
            }
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // 'start' is 0 for a first page. Otherwise it is the dateAdd of the last row, acting as a
        // cursor rather than a page number; see onLoadMore.
        params.put("userid", "" + userid);
        params.put("start", "" + start);
        params.put("public", "" + squareCircle);
        // An explicit cityCode wins. Otherwise the code comes from the cached LocationBean written
        // by onLocationChanged, and when no location is cached the parameter is left out.
        if (StringUtils.isEmpty(cityCode)) {
            String citycode = mCache.getAsString("location_citycode");
            LocationBean location = JSON.parseObject(mCache.getAsString("location"), LocationBean.class);
            if (location != null) {
                params.put("citycode", "" + location.getCityCode());
            }
        } else {
            params.put("citycode", cityCode);
        }
        String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
        params.put("imei", imei);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // Sent through the message queue, so the spinner hides after this callback
                // returns, not during it.
                handler.sendEmptyMessage(DISMISS_PROGRESSDIALOG);
                String countDataStr = JSONUtils.getCountData(content);
                countDataStr = countDataStr.replace("[]", "{}");
                if (countDataStr != null & countDataStr.length() > 0) {
                    CountData countData = JSON.parseObject(countDataStr, CountData.class);
                    if (countData != null) {
                        Intent msgIntent = new Intent("com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("countData", countData);
                        // The broadcast 'type' is 1 for the circle feed and 2 for the square feed,
                        // so receivers can tell which count the data belongs to.
                        if (squareCircle == 0) {// 朋友圈
                            bundle.putInt("type", 1);
                        } else {// 广场圈圈
                            bundle.putInt("type", 2);
                        }
                        msgIntent.putExtras(bundle);
                        context.sendBroadcast(msgIntent);
                    }
                }
                // Three outcomes. Data present updates the list. Data that is '{}' toasts and
                // sends NO_MORE_CONTENT. A false result sends TIME_LINE with arg2 REFRESH_FAILE,
                // which stops the pull animations without touching the rows.
                boolean result = JSONUtils.getResult(content);
                if (result) {
                    String jsonStr = JSONUtils.getData(content);
                    // Every '[]' in the reply becomes '{}' so empty arrays parse as empty maps.
                    // Example: a reply whose data is '[]' reads back as '{}' and takes the
                    // no-more-content branch.
                    content = content.replace("[]", "{}");
                    if (!JSONUtils.getData(content).equals("{}")) {
                        UserInfoMap usersMap = JSON.parseObject(content, UserInfoMap.class);
                        parseContent(start, jsonStr, usersMap);
                        // Only first pages are cached. 'timeline' is written only when the users
                        // map is not empty. The per-feed entry that showCacheTimeLine reads on the
                        // next load is written either way.
                        if (start == 0) {
                            if (!JSONUtils.getUsers(content).equals("{}")) {
                                mCache.put("timeline", content);
                            }
                        }
                        if (start == 0) {
                            if (squareCircle == 1) {
                                mCache.put("timeLine_public", content);
                            } else if (start == 0 && squareCircle == 0) {
                                mCache.put("timeLine_circle", content);
                            }
                        }
                    } else {
                        UIHelper.ToastMessage(context, "没有更多内容");
                        handler.sendEmptyMessage(NO_MORE_CONTENT);
                    }
                } else {
                    Message msg = Message.obtain();
                    msg.arg2 = REFRESH_FAILE;
                    msg.what = TIME_LINE;
                    handler.handleMessage(msg);
                }
            }

            // Network or HTTP failure: hides the spinner, toasts a retry message, and lets the
            // library's default failure handling run.
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                handler.sendEmptyMessage(DISMISS_PROGRESSDIALOG);
                UIHelper.ToastMessage(context, "加载失败，请重试");
                super.onFailure(arg0, arg1, arg2, arg3);
            }
        });
    }


    /**
     * Renders a cached reply with the same '[]' to '{}' rule as the live path. An empty cache
     * string, or cached data that is '{}', leaves the list as it is.
     */
    private static void showCacheTimeLine(int start, String timelineCache) {
        if (!StringUtils.isEmpty(timelineCache)) {
            // 显示出缓存
            String jsonStr = JSONUtils.getData(timelineCache);
            timelineCache = timelineCache.replace("[]", "{}");
            if (!JSONUtils.getData(timelineCache).equals("{}")) {
                UserInfoMap usersMap = JSON.parseObject(timelineCache, UserInfoMap.class);
                parseContent(start, jsonStr, usersMap);
            }
        }
    }

    /**
     * @param start   0 更新  1增加
     */
    public static void parseContent(int start, String jsonStr, UserInfoMap usersMap) {
        Message msg = handler.obtainMessage();
        if (start == 0) {
            msg.arg1 = 0;
        } else {
            msg.arg1 = 1;
        }
        msg.what = TIME_LINE;
        msg.obj = usersMap;
        handler.handleMessage(msg);
    }

    /**
     * Static handler that applies list and header updates. Loaders either call handleMessage
     * directly for an immediate effect or send messages to defer it. Being static, it works only
     * through the static fields, not through any one fragment instance.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISMISS_PROGRESSDIALOG://关闭进度条
                    // Hides the header spinner and any showing dialog. Sent by both success and
                    // failure callbacks of loadTimeLine and by the record fetch in onItemClick.
                    progressHeader.setVisibility(View.GONE);
                    System.out.println("DISMISS_PROGRESSDIALOG");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                // Same avatar rule as initUserInfo, but it requests a 300 by 300 rendition of the
                // image. An empty nickname shows a prompt text instead of a blank label.
                case UPDATE_USER_INFO:
                    UserInfo user = (UserInfo) msg.obj;
                    String nickname = user.getNickname();
                    if (nickname != null && nickname.length() > 0) {
                        tv_nickname.setText(nickname);
                    } else {
                        tv_nickname.setText("请设置昵称");
                    }
                    ImageDownLoader imageLoader = new ImageDownLoader(context);
                    String avatar = user.getAvatar();
                    if (avatar == null || avatar.length() == 0) {
                        iv_avatar.setImageResource(R.drawable.avatar_main_page);
                    } else {
                        Bitmap bitmap = imageLoader.downloadImage("http://service.example/picsrv/show.php?key="
                                        + user.getAvatar() + "&w=300&h=300&p=1",
                                new onImageLoaderListener() {
                                    @Override
                                    public void onImageLoader(Bitmap bitmap, String url) {
                                        if (bitmap != null) {
                                            iv_avatar.setImageBitmap(bitmap);
                                        } else {
                                            iv_avatar.setImageResource(R.drawable.avatar_main_page);
                                        }
                                    }
                                }, true);
                        if (bitmap != null) {
                            iv_avatar.setImageBitmap(bitmap);
                        } else {
                            iv_avatar.setImageResource(R.drawable.avatar_main_page);
                        }
                    }
                    break;
                case TIME_LINE:
                    // Before looking at the data, it stops both pull animations and updates the
                    // 'last updated' label, so a reply always ends the pull gesture.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    // The stored time is formatted by friendly_time for the label. With no stored
                    // time, a fixed text is shown instead.
                    String lastRefreshTime = sp.getString("lastRefreshTime", "");
                    String refreshTime = StringUtils.friendly_time(lastRefreshTime);
                    if (lastRefreshTime != "") {
                        mListView.setRefreshTime(refreshTime);
                    } else {
                        mListView.setRefreshTime("刚刚");
                    }
                    // Failure messages carry no map in obj, so this branch only toasts and stops
                    // the animations.
                    if (msg.arg2 == REFRESH_FAILE) {
                        UIHelper.ToastMessage(context, "没有更多内容");
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                    } else {
                        UserInfoMap mUserMap = (UserInfoMap) msg.obj;
                        // Append case: adds the page and merges its authors. Load-more stays on
                        // only while the total reaches 10. Example: 8 rows plus a page of 5 gives
                        // 13, so load-more stays on, while 4 plus 3 gives 7 and turns it off.
                        if (msg.arg1 != 0) {// 加载更多 add
                            timeLineList.addAll(mUserMap.getData());
                            if (timeLineList.size() < 10) {
                                mListView.setPullLoadEnable(false);
                                mListView.setPullRefreshEnable(true);
                            } else {
                                mListView.setPullLoadEnable(true);
                            }
                            map.putAll(mUserMap.getUsers());
                        } else {// 更新下拉 update
                            // Replace case: the page becomes the list and its users become the
                            // map. Example: 7 rows turns load-more off and 10 turns it on. The
                            // current date is stored as 'lastRefreshTime', and a fresh adapter
                            // bound to the new list and map is attached.
                            timeLineList = mUserMap.getData();
                            map = mUserMap.getUsers();

                            if (timeLineList.size() < 10) {
                                mListView.setPullLoadEnable(false);
                                mListView.setPullRefreshEnable(true);
                            } else {
                                mListView.setPullLoadEnable(true);
                            }
                            if (timeLineList == null || timeLineList.size() < 0) {
                                mListView.setPullLoadEnable(false);
                                mListView.setPullRefreshEnable(true);
                            }
                            sp.edit().putString("lastRefreshTime", StringUtils.getTodayString()).commit();
                            adapter = new ListTimeLineAdapter(context, timeLineList, mListView, map, activity, width);
                            mListView.setAdapter(adapter);
                        }
                        // After an append, this tells the existing adapter about the added rows.
                        // After a replace, it notifies the adapter just attached.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case NO_MORE_CONTENT:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    break;
                // New post from the broadcast receiver. If no page has loaded yet, it falls back
                // to a full load. Otherwise the post goes to index 0, the user's own profile is
                // added to the map so the row can show its author, the list scrolls to the top,
                // and the list is saved back to the 'timeline' cache through usersMap.
                case UPDATE_TIMELINE:
                    TimeLine timeLine = (TimeLine) msg.obj;
                    if (timeLineList == null) { // 时间轴尚未加载过，重新加载
                        loadTimeLine(false);
                        break;
                    }
                    timeLineList.add(0, timeLine);
                    String userInfoStr = mCache.getAsString("userinfo");
                    if (userInfoStr != null && userInfoStr.length() > 0) {
                        UserInfo myUser = JSON.parseObject(userInfoStr, UserInfo.class);
                        if (!map.containsKey((myUser.getId()))) {
                            map.put(myUser.getId(), myUser);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    mListView.setSelection(0);
                    if (usersMap == null) {
                        usersMap = new UserInfoMap();
                    }
                    usersMap.setData(timeLineList);
                    mCache.put("timeline", JSON.toJSONString(usersMap));
                    break;
                // Toggles the current user's like on the row whose index is in msg.obj. The id is
                // added when absent, at the front of an existing list or in a new list, and
                // removed when present. arg1 is not read, so a broadcast carrying UNZAN toggles
                // the same way.
                case UPDATE_ZAN_LIST:
                    int position = ((Integer) msg.obj).intValue();
                    int userid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
                    List<Integer> zans = timeLineList.get(position).getZans();
                    if (zans == null || zans.size() == 0) {
                        zans = new ArrayList<Integer>();
                        zans.add(userid);
                        timeLineList.get(position).setZans(zans);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (!zans.contains(userid)) {
                            timeLineList.get(position).getZans().add(0, userid);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Integer.valueOf makes this remove(Object), which deletes the user
                            // id. A plain int would call remove(int) and delete by index instead.
                            timeLineList.get(position).getZans().remove(Integer.valueOf(userid));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Sent by every avatar-upload outcome to close the upload dialog.
                case REQUEST_OK:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                // Shows the city name sent by onLocationChanged.
                case UPDATE_LOCATION:
                    tv_position.setText((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

        /**
         * Checks resultCode and requestCode in two separate switches, so a single result can
         * trigger a case in each. Results started through the one-argument overload use request
         * code 1, which no requestCode case matches, so only their resultCode is acted on.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (resultCode) {
                // A LOGIN result from any screen switches Main to the login page.
                case ActivityMorePage.LOGIN:
                    Main.updateFragment(UIHelper.PAGE_LOGIN);
                    break;
                // Posts the chosen mode and seconds. On success it stores 'TripMode' and shows a
                // crouton with the points earned, or a plain text when the server grants 0. On a
                // false result it shows the server's message. Both extras default to 0 when
                // missing.
                case ActivityTripModeDialog.UPDATE_TRIPMODE:
                    if (data != null) {
                        final int mode = data.getIntExtra("mode", 0);
                        int seconds = data.getIntExtra("seconds", 0);
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams carParams = new RequestParams();
                        carParams.put("userid", "" + AppConfig.getUid(sp));
                        carParams.put("mode", "" + mode);
                        carParams.put("seconds", "" + seconds);
                        String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
                        carParams.put("imei", imei);
                        client.post("https://service.example/api/?do=set_trip", carParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, String content) {
                                Crouton crouton;
                                if (JSONUtils.getResult(content)) {
                                    int point = JSONUtils.getPoints(content);
                                    if (point != 0) {
                                        // Fills the add_point string with the trip-mode label and
                                        // the number of points.
                                        String croutonMsg = String.format(getString(R.string.add_point),
                                                getString(R.string.post_tripmode_type), point);
                                        crouton = Crouton.makeText(getActivity(), croutonMsg, Style.CHEPM, R.id.alternate_view);
                                    } else {
                                        crouton = Crouton.makeText(getActivity(), "更新出行方式", Style.CHEPM, R.id.alternate_view);
                                    }
                                    sp.edit().putInt("TripMode", mode).commit(); // 更新出行方式
                                } else {
                                    crouton = Crouton.makeText(getActivity(), JSONUtils.getMessage(content), Style.CHEPM, R.id.alternate_view);
                                }
                                crouton.show();
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                UIHelper.ToastMessage(getActivity(), "（设置失败，请重试）");
                            }
                        });
                    }
                    break;
            }
            switch (requestCode) {
                // Result of ActivityTripTimeSelect, which the trip-mode icons in onClick start
                // with this code. On success only 'TripMode' is stored; the icons were already
                // swapped when the screen opened.
                case TRIP_MODE:
                    if (data != null) {
                        // 设置出行方式
                        final int mode = data.getIntExtra("mode", 0);
                        int seconds = data.getIntExtra("seconds", 0);
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams carParams = new RequestParams();
                        carParams.put("userid", "" + AppConfig.getUid(sp));
                        carParams.put("mode", "" + mode);
                        carParams.put("seconds", "" + seconds);
                        String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
                        carParams.put("imei", imei);
                        client.post("https://service.example/api/?do=set_trip", carParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, String content) {
                                if (JSONUtils.getResult(content)) {
                                    sp.edit().putInt("TripMode", mode).commit(); // 更新出行方式
                                } else {
                                    UIHelper.ToastMessage(getActivity(), JSONUtils.getMessage(content));
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                UIHelper.ToastMessage(getActivity(), "（设置失败，请重试）");
                            }
                        });
                    }
                    break;
                case CHANGE_AVATAR_MAIN:
                    if (data != null) {
                        String imageURI = data.getExtras().getString("imageUri");
                        Uri uri = Uri.parse("file://" + imageURI);
                        cropImageUri(uri, 300, 300, CROP_PIC);
                    }
                    break;
                // Preview the cropped file in the avatar view, show the dialog, and upload the
                // file as 'blob'. Then take the last path segment of the returned URL as the
                // avatar key, post it with the user id, and on success patch the cached profile.
                // Each HTTP outcome sends REQUEST_OK to close the dialog.
                case CROP_PIC: {
                    if (!tempFile.exists()) { // 裁剪取消或没有写出图片
                        break;
                    }
                    final AsyncHttpClient client = new AsyncHttpClient();
                    // Built as (height, width) of the avatar view and passed to NativeImageLoader
                    // as the target size.
                    Point mPoint = new Point(iv_avatar.getHeight(), iv_avatar.getWidth());
                    Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(tempFile.getAbsolutePath(), mPoint, new NativeImageLoader.NativeImageCallBack() {
                        @Override
                        public void onImageLoader(Bitmap bitmap, String path) {
                            iv_avatar.setImageBitmap(bitmap);
                        }
                    });
                    if (bitmap != null) {
                        iv_avatar.setImageBitmap(bitmap);
                    }
                    progressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.update_avatar));
                    RequestParams params = new RequestParams();
                    try {
                        params.put("blob", tempFile);
                        client.post("http://service.example/picsrv/upload.php", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                imageURL = JSONUtils.getUrl(content);
                                // An empty URL is treated as a failed upload: onFailure is called
                                // directly, which closes the dialog and toasts.
                                if (StringUtils.isEmpty(imageURL)) {
                                    onFailure(null, content);
                                    return;
                                }

                                // Example: an upload URL ending in '/img/abc.jpg' splits into
                                // parts whose last is 'abc.jpg', and that is sent as the avatar
                                // key.
                                String[] avatarValues = imageURL.split("/");

                                final String avatarStr = avatarValues[avatarValues.length - 1];
                                RequestParams userParams = new RequestParams();
                                userParams.put("userid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(getActivity())));
                                userParams.put("avatar", avatarStr);

                                client.post(getActivity(), "https://service.example/api/?do=update_user_info", userParams,
                                        new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(String content) {
                                                handler.sendEmptyMessage(REQUEST_OK);
                                                UIHelper.ToastMessage(getActivity(),
                                                        FragmentMain.this.getResources().getString(R.string.update_success));
                                                // Only the cached profile is patched here. The
                                                // header keeps showing the local preview bitmap set
                                                // before the upload.
                                                UserInfo userInfo = JSON.parseObject(mCache.getAsString("userinfo"), UserInfo.class);
                                                if (userInfo != null) {
                                                    userInfo.setAvatar(avatarStr);
                                                    mCache.put("userinfo", JSON.toJSONString(userInfo));
                                                }
                                            }

                                            @Override
                                            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                                                super.onFailure(arg0, arg1, arg2, arg3);
                                                handler.sendEmptyMessage(REQUEST_OK);
                                            }

                                        });
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                handler.sendEmptyMessage(REQUEST_OK);
                                UIHelper.ToastMessage(getActivity(), R.string.request_failure);
                            }
                        });

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Reloads the first page of the current feed for the returned city code, without
                // the spinner. The cached location is left alone, so later refreshes go back to
                // the device's own city.
                case CHANGE_TIMELINE_CITY:
                    if (data == null) {
                        AppLogger.i("data is null");
                    } else {
                        String cityCode = data.getStringExtra("cityCode");
                        sp = AppConfig.getSharedPreferences(context);
                        int squareCircle = sp.getInt("public", -1);
                        userid = AppConfig.getUid(AppConfig.getSharedPreferences(getActivity()));
                        if (squareCircle == 0) {
                            loadTimeLine("https://service.example/api/?do=timeline", userid, 0, 0, false, cityCode);
                        } else {
                            loadTimeLine("https://service.example/api/?do=timeline", userid, 0, 1, false, cityCode);
                        }
                        AppLogger.i("Main onActivityResult CityCode:" + cityCode);
                    }
                default:
                    break;
            }

        }


        /**
         * Starts the system crop action for a square image of outputX by outputY. A new
         * timestamped file in a 'chePM' folder on external storage becomes the output. The second
         * EXTRA_OUTPUT replaces the first, so the crop writes to that file and not over the
         * source. The result returns through onActivityResult with requestCode, where CROP_PIC
         * checks the file.
         */
        private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
            intent.putExtra("scale", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", false);
            // The millisecond timestamp in the name gives each crop its own file.
            tempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/chePM/avatar-" + System.currentTimeMillis()
                    + ".jpg");
            File temp = new File(Environment.getExternalStorageDirectory().getPath() + "/chePM");
            // mkdir creates just this one folder level, directly under the external storage root.
            if (!temp.exists()) {
                temp.mkdir();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, requestCode);
        }

        /**
         * Builds the bottom menu popup on the first call and reuses it after that. Its dismiss
         * listener resets the window alpha to 1. The popup is shown at the bottom of parent only
         * when it is not already visible.
         */
        private void showWindow(View parent) {
            if (popup == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.bottom_menu, null);
                LinearLayout ll_cancel = (LinearLayout) view.findViewById(R.id.ll_cancel);
                ll_cancel.setOnClickListener(this);

                popup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
                popup.setFocusable(true);
                popup.setOutsideTouchable(true);
                popup.setAnimationStyle(R.style.PopupAnimation);
                popup.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        LayoutParams lp = getActivity().getWindow().getAttributes();
                        lp.alpha = 1f;
                        getActivity().getWindow().setAttributes(lp);
                    }
                });
                // A background is set so the popup reacts to outside touches and the back key,
                // together with setOutsideTouchable. The interceptor below dismisses it on
                // ACTION_OUTSIDE.
                popup.setBackgroundDrawable(new BitmapDrawable());
                popup.setTouchInterceptor(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            popup.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            }
            if (!popup.isShowing()) {
                popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            }

        }

        /**
         * Popup list of four trip modes, built once and reused. A tap dismisses it and posts the
         * mode through the shared tripClient. On success 'TripMode' is stored and a toast
         * confirms; otherwise the server's message or a retry text is shown. It opens as a
         * drop-down under parent, shifted 17 pixels right.
         */
        private void showTripModeWay(View parent) {
            if (popupTripMode == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.pop_menu, null);

                ListView lv_menu = (ListView) view.findViewById(R.id.lv_menu);
                int[] imgs = new int[]{R.id.trip_mode_item_walk, R.id.trip_mode_item_bike, R.id.trip_mode_item_car,
                        R.id.trip_mode_item_bus};
                String[] modes = new String[]{"步行", "自行车", "私家车", "公交车"};
                TripModeAdapter adapter = new TripModeAdapter(context, imgs, modes);
                lv_menu.setAdapter(adapter);

                lv_menu.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        if (popupTripMode != null && popupTripMode.isShowing()) {
                            popupTripMode.dismiss();
                        }
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams params = new RequestParams();
                        params.put("userid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(context)));
                        String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
                        params.put("imei", imei);
                        // List position p sends mode p. Example: position 2 sends '2' and stores
                        // TripMode 2. Position 0 matches no case and sends no request.
                        switch (position) {
                            case 1:
                                params.put("mode", "1");
                                tripClient.post("https://service.example/api/?do=set_trip", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, String content) {
                                        if (JSONUtils.getResult(content)) {
                                            sp.edit().putInt("TripMode", 1).commit();
                                            UIHelper.ToastMessage(context, "更新成功");
                                        } else {
                                            UIHelper.ToastMessage(context, JSONUtils.getMessage(content));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error, String content) {
                                        UIHelper.ToastMessage(context, "设置失败，请重试");
                                    }
                                });
                                break;
                            case 2:
                                params.put("mode", "2");
                                tripClient.post("https://service.example/api/?do=set_trip", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, String content) {
                                        if (JSONUtils.getResult(content)) {
                                            sp.edit().putInt("TripMode", 2).commit();
                                            UIHelper.ToastMessage(context, "更新成功");
                                        } else {
                                            UIHelper.ToastMessage(context, JSONUtils.getMessage(content));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error, String content) {
                                        UIHelper.ToastMessage(context, "设置失败，请重试");
                                    }
                                });
                                break;
                            case 3:
                                params.put("mode", "3");
                                tripClient.post("https://service.example/api/?do=set_trip", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, String content) {
                                        if (JSONUtils.getResult(content)) {
                                            sp.edit().putInt("TripMode", 3).commit();
                                            UIHelper.ToastMessage(context, "更新成功");
                                        } else {
                                            UIHelper.ToastMessage(context, JSONUtils.getMessage(content));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error, String content) {
                                        UIHelper.ToastMessage(context, "设置失败，请重试");
                                    }
                                });
                                break;
                            case 4:
                                params.put("mode", "4");
                                tripClient.post("https://service.example/api/?do=set_trip", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, String content) {
                                        if (JSONUtils.getResult(content)) {
                                            sp.edit().putInt("TripMode", 4).commit();
                                            UIHelper.ToastMessage(context, "更新成功");
                                        } else {
                                            UIHelper.ToastMessage(context, JSONUtils.getMessage(content));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error, String content) {
                                        UIHelper.ToastMessage(context, "设置失败，请重试");
                                    }
                                });
                                break;
                        }
                    }
                });
                popupTripMode = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
                popupTripMode.setFocusable(true);
                popupTripMode.setOutsideTouchable(true);
                popupTripMode.setAnimationStyle(R.style.PopupAnimation);
                popupTripMode.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        LayoutParams lp = getActivity().getWindow().getAttributes();
                        lp.alpha = 1f;
                        getActivity().getWindow().setAttributes(lp);
                    }
                });
                popupTripMode.setBackgroundDrawable(new BitmapDrawable());
                popupTripMode.setTouchInterceptor(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            popupTripMode.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            }
            if (!popupTripMode.isShowing()) {
                popupTripMode.showAsDropDown(parent, 17, 0);
            }

        }

        /**
         * Every click first checks the login. Guests are sent to the login page with a toast, and
         * nothing else runs. Logged-in users get an action chosen by the clicked view's id.
         */
        @Override
        public void onClick(View v) {
            int userId = AppConfig.getUid(sp);
            if (userId == -1) {
                Main.updateFragment(UIHelper.PAGE_LOGIN);
                UIHelper.ToastMessage(getActivity(), "请先登录");
            } else {
                switch (v.getId()) {
                    case R.id.rl_title:
                        // Uses the one-argument overload, so the dialog's result comes back with
                        // request code 1 and is handled only by the resultCode switch, through
                        // UPDATE_TRIPMODE.
                        startActivityForResult(new Intent(getActivity(), ActivityTripModeDialog.class));
                        break;
                    // Opens the profile screen with the cached profile JSON. When nothing is
                    // cached, it fetches the profile first, and a failed fetch only toasts.
                    case R.id.iv_avatar:
                        int mUserId = AppConfig.getUid(AppConfig.getSharedPreferences(getActivity()));
                        if (mUserId != -1) {
                            final String userid = "" + mUserId;
                            final ACache mCache = ACache.get(getActivity());
                            final String userInfoJsonStr = mCache.getAsString("userinfo");
                            if (userInfoJsonStr != null && userInfoJsonStr.length() > 0) {
                                Intent intent = new Intent(getActivity(), ActivityPersonalInfo.class);
                                intent.putExtra("data", userInfoJsonStr);
                                startActivity(intent);
                            } else {
                                final AsyncHttpClient client = new AsyncHttpClient();
                                final RequestParams params_userinfo = new RequestParams();
                                params_userinfo.put("userid", userid);
                                String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
                                params_userinfo.put("imei", imei);
                                client.post("https://service.example/api/?do=get_user_info", params_userinfo,
                                        new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(String content) {
                                                if (JSONUtils.getResult(content)) {
                                                    Intent intent = new Intent(getActivity(), ActivityPersonalInfo.class);
                                                    intent.putExtra("data", JSONUtils.getData(content));
                                                    startActivity(intent);
                                                } else {
                                                    UIHelper.ToastMessage(getActivity(), "获取个人信息失败");
                                                }
                                            }
                                        });
                            }
                        } else {
                            UIHelper.ToastMessage(context, "请先登录");
                        }
                        break;
                    case R.id.iv_search:
                        Intent intent = new Intent(getActivity(), ActivityChePMSearch.class);
                        startActivity(intent);
                        break;
                    case R.id.tv_search_detail:
                        Intent searchIntent = new Intent(getActivity(), ActivityChePMSearch.class);
                        startActivity(searchIntent);
                        break;
                    case R.id.tv_complain_detail:
                        Intent complainIntent = new Intent(getActivity(), ActivityChePMPost.class);
                        startActivity(complainIntent);

                        break;
                    // Needs a cached 'car_life' entry with a traffic action URL. Without one, the
                    // tap does nothing.
                    case R.id.tv_traffic_map:
                        String carLifeStr = mCache.getAsString("car_life");
                        if (!StringUtils.isEmpty(carLifeStr)) {
                            CarLife carLife = JSON.parseObject(carLifeStr, CarLife.class);
                            if (carLife != null) {
                                if (carLife.getTraffic_action() != null) {
                                    Intent intent2 = new Intent(getActivity(), ActivityMorePage.class);
                                    intent2.putExtra("title", "路况");
                                    intent2.putExtra("from", "traffic");
                                    intent2.putExtra("isTraffic", true);
                                    intent2.putExtra("url", carLife.getTraffic_action());
                                    startActivity(intent2);
                                }
                            }
                        }
                        break;
                    case R.id.tv_violation_detail:
                        Intent violationIntent = new Intent(getActivity(), ActivityViolationPage.class);
                        // Started with request code 1 through the overload, so only resultCode
                        // cases react to its result.
                        startActivityForResult(violationIntent);
                        break;
                    // Each trip-mode item opens the time selector with a label and a mode number
                    // (walk 1, bike 2, car 3, bus 4) under TRIP_MODE. It then swaps the title and
                    // header icons and collapses the selector. The icons change before the server
                    // confirms the mode.
                    case R.id.trip_mode_item_walk:

                        if (userId == -1) {
                            UIHelper.ToastMessage(context, "请先登录");
                        } else {
                            Intent walkIntent = new Intent(getActivity(), ActivityTripTimeSelect.class);
                            walkIntent.putExtra("tripMode", "步行");
                            walkIntent.putExtra("mode", 1);
                            startActivityForResult(walkIntent, TRIP_MODE);
                            iv_tripmode_title.setImageResource(R.drawable.timeline_top_trip_mode_walk);
                            trip_mode_text.setVisibility(View.VISIBLE);
                        rl_selector.setVisibility(View.GONE);
                        iv_tripmode.setImageResource(R.drawable.trip_mode_walk_selecter);
                        iv_search.setVisibility(View.GONE);
                            iv_tripmode_title.setBackgroundResource(R.drawable.timeline_top_trip_mode_walk);
                    }
                        break;
                    case R.id.trip_mode_item_bike:
                        if (userId == -1) {
                            UIHelper.ToastMessage(context, "请先登录");
                        } else {
                            Intent bikeIntent = new Intent(getActivity(), ActivityTripTimeSelect.class);
                            bikeIntent.putExtra("tripMode", "骑自行车");
                            bikeIntent.putExtra("mode", 2);
                            startActivityForResult(bikeIntent, TRIP_MODE);
                            iv_tripmode_title.setImageResource(R.drawable.timeline_top_trip_mode_bike);
                            trip_mode_text.setVisibility(View.VISIBLE);
                        rl_selector.setVisibility(View.GONE);
                        iv_tripmode.setImageResource(R.drawable.trip_mode_bike_selecter);
                        iv_search.setVisibility(View.GONE);
                            iv_tripmode_title.setBackgroundResource(R.drawable.timeline_top_trip_mode_bike);

                        }
                        break;
                    case R.id.trip_mode_item_car:
                        if (userId == -1) {
                            UIHelper.ToastMessage(context, "请先登录");
                        } else {
                            Intent carIntent = new Intent(getActivity(), ActivityTripTimeSelect.class);
                            carIntent.putExtra("tripMode", "自驾");
                            carIntent.putExtra("mode", 3);
                            startActivityForResult(carIntent, TRIP_MODE);
                            iv_tripmode_title.setImageResource(R.drawable.timeline_top_trip_mode_car);
                            trip_mode_text.setVisibility(View.VISIBLE);
                        rl_selector.setVisibility(View.GONE);
                        iv_tripmode.setImageResource(R.drawable.trip_mode_car_selecter);
                        iv_search.setVisibility(View.GONE);
                            iv_tripmode_title.setBackgroundResource(R.drawable.timeline_top_trip_mode_car);

                        }
                        break;
                    case R.id.trip_mode_item_bus:
                        if (userId == -1) {
                            UIHelper.ToastMessage(context, "请先登录");
                        } else {
                            Intent busIntent = new Intent(getActivity(), ActivityTripTimeSelect.class);
                            busIntent.putExtra("tripMode", "乘坐公共交通");
                            busIntent.putExtra("mode", 4);
                            startActivityForResult(busIntent, TRIP_MODE);
                            iv_tripmode_title.setImageResource(R.drawable.timeline_top_trip_mode_bus);
                            trip_mode_text.setVisibility(View.VISIBLE);

                        rl_selector.setVisibility(View.GONE);
                        iv_tripmode.setImageResource(R.drawable.trip_mode_bus_selecter);
                        iv_search.setVisibility(View.GONE);
                            iv_tripmode_title.setBackgroundResource(R.drawable.timeline_top_trip_mode_bus);
                    }
                        break;
                    // Toggles between the expanded selector with the search icon showing and the
                    // collapsed trip-mode text.
                    case R.id.iv_tripmode:
                        if (rl_selector.isShown()) {
                            trip_mode_text.setVisibility(View.VISIBLE);
                            rl_selector.setVisibility(View.GONE);
                            iv_search.setVisibility(View.GONE);
                        } else {
                            trip_mode_text.setVisibility(View.GONE);
                            rl_selector.setVisibility(View.VISIBLE);
                            iv_search.setVisibility(View.VISIBLE);

                        }

                        break;
                    case R.id.iv_search_title:
                        Intent mSearchIntent = new Intent(getActivity(), ActivityChePMSearch.class);
                        startActivity(mSearchIntent);
                        break;
                    case R.id.iv_tripmode_title:
                        Intent postImgIntent = new Intent(getActivity(), ActivityImagePost.class);
                        startActivity(postImgIntent);

                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Chooses the action from the row's type. pin, reply and voice fetch the full record and
         * open the detail screen. asklocation and letter open the letter screen for the other
         * user, pos opens the map at the stored point, more opens a web page when it has a URL,
         * and friend opens the friend list. Other types do nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> mAdapterView, View arg1, int position, long arg3) {
            // 列表前有头部视图，需减去偏移
            position = position - 3;
            if (timeLineList.size() > position && position >= 0) {
                TimeLine timeLine = timeLineList.get(position);
                String type = timeLineList.get(position).getType();
                if (type == "pin" || type.equals("pin") || type.equals("reply") || type.equals("voice")) {
                    // The dialog is closed by DISMISS_PROGRESSDIALOG when the record request
                    // succeeds.
                    progressDialog = ProgressDialog.show(context, null, getString(R.string.loading_timeline));
                    final UserInfo userInfo = map.get(timeLine.getUserId());
                    final ChePM_TimeLine pm = JSON.parseObject(timeLineList.get(position).getData(), ChePM_TimeLine.class);
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
                    params.put("imei", imei);
                    // The id is put twice and the second put replaces the first. The row's chepmId
                    // wins when it is non-zero; otherwise the parsed record's chepin_id is used.
                    // Example: chepmId 0 and chepin_id 42 sends id 42.
                    if (pm != null) {
                        params.put("id", "" + pm.getChepin_id());
                    } else {
                        params.put("id", "" + timeLine.getChepmId());
                    }
                    if (timeLine.getChepmId() != 0) {
                        params.put("id", "" + timeLine.getChepmId());
                    } else {
                        params.put("id", "" + pm.getChepin_id());
                    }
                    client.post("https://service.example/api/?do=get_pm_info", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String content) {
                            handler.sendEmptyMessage(DISMISS_PROGRESSDIALOG);
                            if (JSONUtils.getResult(content)) {
                                ChePM chePM = JSON.parseObject(JSONUtils.getData(content), ChePM.class);
                                Intent intent = new Intent(context, ActivityChePMDetail.class);
                                intent.putExtra("from", 1);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("showLast", false);
                                bundle.putSerializable("chePM", chePM);
                                bundle.putSerializable("userInfo", userInfo);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                UIHelper.ToastMessage(context, JSONUtils.getMessage(content));
                            }
                        }
                    });
                } else if (type.equals("asklocation")) {// 收到询问请求,跳转到发消息 - 传入好友编号
                    Intent intent = new Intent(getActivity(), ActivitySendLetter.class);
                    FromTo lettter = JSON.parseObject(timeLine.getData(), FromTo.class);
                    // Uses from_user_id here, while 'letter' rows use user_id. Passing
                    // 'post_position' tells the letter screen what to do.
                    int friendId = lettter.getFrom_user_id();
                    intent.putExtra("friendId", friendId);
                    intent.putExtra("do", "post_position");
                    startActivity(intent);
                } else if (type.equals("pos")) {
                    Intent intent = new Intent(getActivity(), ActivityMapPos.class);
                    ChePM_TimeLine pos = JSON.parseObject(timeLineList.get(position).getData(), ChePM_TimeLine.class);
                    // The point is also stored in the lat, lng and address fields, which
                    // getLocation shares.
                    lat = pos.getLat();
                    lng = pos.getLot();
                    address = pos.getAddr();
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    intent.putExtra("address", address);
                    startActivity(intent);
                } else if (type.equals("more")) {
                    More more = JSON.parseObject(timeLineList.get(position).getData(), More.class);
                    if (!StringUtils.isEmpty(more.getUrl())) {
                        Intent intent = new Intent(getActivity(), ActivityMorePage.class);
                        intent.putExtra("title", more.getTitle());
                        intent.putExtra("url", more.getUrl());
                        startActivityForResult(intent, MORE_PAGE);
                    }
                } else if (type.equals("letter")) {
                    FromTo lettter = JSON.parseObject(timeLine.getData(), FromTo.class);
                    int friendId = lettter.getUser_id();
                    Intent intent = new Intent(getActivity(), ActivitySendLetter.class);
                    intent.putExtra("friendId", friendId);
                    startActivity(intent);
                } else if (type.equals("friend")) {
                    //跳转到好友列表
                    Intent intent = new Intent(getActivity(), ActivityFriendList.class);
                    intent.putExtra("from", "timeLine");
                    startActivity(intent);
                }


            }
        }

        /**
         * Overload that fixes the request code at 1. No requestCode case in onActivityResult
         * matches 1, so only resultCode cases handle these results.
         */
        public void startActivityForResult(Intent intent) {
            startActivityForResult(intent, 1);
        }

        /**
         * Shows a cancelable dialog, reads the row's stored point into lat, lng and address, then
         * asks for network fixes. The first fix closes the dialog and does one of two things: for
         * 'pos' it opens the map with both the stored point and the current one; for 'asklocation'
         * it asks before sending the fix description as a letter to friendId. Updates are then
         * removed and the manager destroyed, so only the first fix is acted on.
         */
        private void getLocation(final int position, final String fromType, final int friendId) {
            progressDialog = ProgressDialog.show(context, null, getString(R.string.loading_position));
            progressDialog.setCancelable(true);
            ChePM_TimeLine pos = JSON.parseObject(timeLineList.get(position).getData(), ChePM_TimeLine.class);
            lat = pos.getLat();
            lng = pos.getLot();
            address = pos.getAddr();
            aMapLocManager = LocationManagerProxy.getInstance(getActivity());
            // 10 * 1000 is the update interval in milliseconds, 10 seconds, and 10 is the minimum
            // distance in metres.
            aMapLocManager.requestLocationData(LocationProviderProxy.AMapNetwork, 10 * 1000, 10,
                    new AMapLocationListener() {
                        @Override
                        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

                        }

                        @Override
                        public void onProviderEnabled(String arg0) {
                        }

                        @Override
                        public void onProviderDisabled(String arg0) {
                        }

                        @Override
                        public void onLocationChanged(Location arg0) {
                        }

                        @Override
                        public void onLocationChanged(AMapLocation location) {
                            handler.sendEmptyMessage(DISMISS_PROGRESSDIALOG);
                            double mLat = location.getLatitude();
                            double mLng = location.getLongitude();
                            String desc = "";
                            // The description comes from the fix's extras under 'desc'. Without
                            // extras it stays the empty string that the letter would send.
                            Bundle locBundle = location.getExtras();
                            if (locBundle != null) {
                                desc = locBundle.getString("desc");
                            }
                            final String mDesc = desc;
                            if ("pos".equals(fromType)) {
                                Intent intent = new Intent(getActivity(), ActivityMapPos.class);
                                intent.putExtra("lat", lat);
                                intent.putExtra("lng", lng);
                                intent.putExtra("mLat", mLat);
                                intent.putExtra("mLng", mLng);
                                intent.putExtra("address", address);
                                intent.putExtra("desc", desc);
                                startActivity(intent);
                            } else if ("asklocation".equals(fromType)) {
                                new AlertDialog.Builder(context).setTitle("发送位置").setMessage("要发送你的位置吗？")
                                        .setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AsyncHttpClient client = new AsyncHttpClient();
                                                RequestParams params = new RequestParams();
                                                int userid = AppConfig.getUid(AppConfig.getSharedPreferences(getActivity()));
                                                params.put("userid", "" + userid);
                                                params.put("friendid", "" + friendId);
                                                params.put("content", mDesc);
                                                String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
                                                params.put("imei", imei);
                                                client.post("https://service.example/api/?do=send_letter", params, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(String content) {
                                                        if (JSONUtils.getResult(content)) {
                                                            UIHelper.ToastMessage(getActivity(), getString(R.string.submit));
                                                        } else {
                                                            UIHelper.ToastMessage(getActivity(), "发送位置失败");
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                                                        super.onFailure(arg0, arg1, arg2, arg3);
                                                        UIHelper.ToastMessage(getActivity(), "发送失败");
                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton(context.getResources().getString(R.string.cancel), null).show();
                            }
                            if (aMapLocManager != null) {
                                aMapLocManager.removeUpdates(this);
                                aMapLocManager.destroy();
                            }
                            aMapLocManager = null;
                        }
                    });
        }

        /**
         * Without a connection it toasts after 1000 ms and stops the refresh animation. Otherwise,
         * after a 1000 ms delay, it reloads the first page of the stored feed. The empty city code
         * sends loadTimeLine to its StringUtils.isEmpty check, which decides whether the cached
         * location is used.
         */
        @Override
        public void onRefresh() {
            // 刷新 加载时间轴
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
                netWorkToast(0);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final int squareCircle = AppConfig.getSharedPreferences(context).getInt("public", -1);
                        userid = AppConfig.getUid(AppConfig.getSharedPreferences(getActivity()));
                        if (squareCircle == 0) {
                            loadTimeLine("https://service.example/api/?do=timeline", userid, 0, 0, false, "");
                        } else {
                            loadTimeLine("https://service.example/api/?do=timeline", userid, 0, 1, false, "");
                        }
                    }
                }, 1000);
            }
        }

        /**
         * A value of 0 stops pull-to-refresh and 1 stops load-more; any other value only toasts.
         * Both act after a 1000 ms delay on a new handler.
         */
        private void netWorkToast(final int more_refresh) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIHelper.ToastMessage(context, getString(R.string.check_network));
                    if (more_refresh == 0) {
                        mListView.stopRefresh();
                    } else if (more_refresh == 1) {
                        mListView.stopLoadMore();
                    }
                }
            }, 1000);
        }

        /**
         * Uses the last row's dateAdd, cast to int, as the start cursor. Since that is non-zero
         * for real timestamps, the reply appends rather than replaces. Guests page the square feed
         * as user 0. Nothing happens when no rows are loaded.
         */
        @Override
        public void onLoadMore() {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
                netWorkToast(1);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (timeLineList != null && timeLineList.size() != 0) {
                            userid = AppConfig.getUid(AppConfig.getSharedPreferences(getActivity()));
                            if (userid == -1) {
                                loadTimeLine("https://service.example/api/?do=timeline", 0,
                                        (int) timeLineList.get(timeLineList.size() - 1).getDateAdd(), 1, true, null);
                            } else {
                                int squareCircle = AppConfig.getSharedPreferences(context).getInt("public", -1);
                                if (squareCircle == 0) {
                                    loadTimeLine("https://service.example/api/?do=timeline", userid,
                                            (int) timeLineList.get(timeLineList.size() - 1).getDateAdd(), 0, true, null);
                                } else {
                                    loadTimeLine("https://service.example/api/?do=timeline", userid,
                                            (int) timeLineList.get(timeLineList.size() - 1).getDateAdd(), 1, true, null);
                                }
                            }
                        }
                    }
                }, 1000);
            }
        }

        /**
         * State for getLocation's one-shot fix. lat, lng and address are also written by
         * onItemClick for 'pos' rows.
         */
        LocationManagerProxy aMapLocManager;
        private String address;
        private double lat;
        private double lng;

        /**
         * Shows the title bar once the list has scrolled past its first two positions and hides it
         * at the top. The rule is the same for down, move and up. Returning false lets the list
         * handle the touch as usual.
         */
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            int position = mListView.getFirstVisiblePosition();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    if (position == 1 || position == 0) {
                        rl_title.setVisibility(View.GONE);
                    } else {
                        rl_title.setVisibility(View.VISIBLE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (position == 1 || position == 0) {
                        rl_title.setVisibility(View.GONE);
                    } else {
                        rl_title.setVisibility(View.VISIBLE);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (position == 1 || position == 0) {
                        rl_title.setVisibility(View.GONE);
                    } else {
                        rl_title.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return false;
        }

        /**
         * Whatever mIsTitleHide holds, the list ends up with refresh on and load-more off, even if
         * TIME_LINE had turned load-more on for a full page.
         */
        @Override
        public void onAnimationEnd(Animation arg0) {

            if (mIsTitleHide) {

            } else {
            }

            //动画结束后重新允许刷新
            mListView.setPullLoadEnable(false);
            mListView.setPullRefreshEnable(true);
            //重置标志变量
            mIsAnim = false;

        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        /**
         * Both branches set the list's margins to zero. The cast requires the list's layout params
         * to be LinearLayout.LayoutParams, and fails with a ClassCastException otherwise.
         */
        @Override
        public void onAnimationStart(Animation arg0) {
            //动画开始时不允许拉动加载更多和刷新
            mListView.setPullLoadEnable(false);
            mListView.setPullRefreshEnable(false);

            if (mIsTitleHide) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mListView.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                mListView.setLayoutParams(lp);
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mListView.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                mListView.setLayoutParams(lp);
            }
        }

        /**
         * Registers the receiver on the host activity for TIMELINE_RECEIVE_ACTION with priority
         * 1000. onDestroy unregisters it, so the two calls must stay paired.
         */
        public void registerTimeLineReceiver() {
        chepmReceiver = new TimeLineBroadCastReceiver();
        IntentFilter chepmFilter = new IntentFilter();
        chepmFilter.setPriority(1000);
        chepmFilter.addAction(TIMELINE_RECEIVE_ACTION);
        context.registerReceiver(chepmReceiver, chepmFilter);
    }

        public static final String TIMELINE_RECEIVE_ACTION = "com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION";
        private TimeLineBroadCastReceiver chepmReceiver;

        /**
         * Appends a reply to the row at position, creating the reply list when it is null, then
         * notifies the adapter. position is an index into timeLineList, not a list-view position
         * with the header offset, and must be in range.
         */
        public static void updateComment(final TimeLineReply timeLineReply, final int position) {
        List<TimeLineReply> replys = timeLineList.get(position).getReplys();
        if (replys == null) {
            List<TimeLineReply> replys1 = new ArrayList<TimeLineReply>();
            replys1.add(timeLineReply);
            timeLineList.get(position).setReplys(replys1);
        } else {
            timeLineList.get(position).getReplys().add(timeLineReply);
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Turns broadcasts into handler work, run synchronously on the receiving thread. An intent
     * with 'position', with or without 'unzan', toggles the like on that row. Any other intent
     * must carry a serializable TimeLine under 'data'; its replies are cleared before it is
     * prepended.
     */
    public class TimeLineBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("unzan") && intent.hasExtra("position")) {
                Message msg = handler.obtainMessage();
                msg.what = UPDATE_ZAN_LIST;
                msg.arg1 = UNZAN;
                msg.obj = intent.getIntExtra("position", -1);
                handler.handleMessage(msg);
            } else if (intent.hasExtra("position")) {
                Message msg = handler.obtainMessage();
                msg.what = UPDATE_ZAN_LIST;
                msg.obj = intent.getIntExtra("position", -1);
                handler.handleMessage(msg);
            } else {
                TimeLine timeLine = (TimeLine) intent.getExtras().getSerializable("data");
                timeLine.setReplys(null);
                Message msg = handler.obtainMessage();
                msg.what = UPDATE_TIMELINE;
                msg.obj = timeLine;
                handler.handleMessage(msg);
            }
        }
    }

        /**
         * Platform location callbacks required by the listener interface. Only the AMapLocation
         * variant below does any work.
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

        /**
         * Caches the city for initPosition's next start, plus a LocationBean and the city code
         * that loadTimeLine sends as its citycode parameter. It then shows the city through
         * UPDATE_LOCATION. The old 'location' entry is removed before the new one is written.
         */
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            String city = amapLocation.getCity();
            Message msg = handler.obtainMessage();
            msg.what = UPDATE_LOCATION;
            msg.obj = city;
            mCache.put("city", city);
            double lat = amapLocation.getLatitude();
            double lot = amapLocation.getLongitude();
            // Keeps only the part of the address before the separator text. An address that lacks
            // it is kept whole.
            String address = amapLocation.getAddress().split("靠近")[0];
            String cityCode = amapLocation.getCityCode();
            String district = amapLocation.getDistrict();
            Bundle locBundle = amapLocation.getExtras();
            if (locBundle != null) {
                locBundle.getString("desc");
            }
            LocationBean location = new LocationBean(lat, lot, address, city, cityCode, district);
            mCache.remove("location");
            mCache.put("location", JSON.toJSONString(location));
            mCache.put("location_citycode", cityCode);
            handler.handleMessage(msg);
        }
    }

    /**
     * Fades the title bar out while list position 0 or 1 is at the top, and fades it in otherwise.
     * Checking the current visibility first means each animation starts only on a change, not on
     * every scroll event.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
        if (isFirstEnter && visibleItemCount > 0 && mFirstVisibleItem != 0) {
            isFirstEnter = false;
        }
        if (timeLineAdapter != null) {
            new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
        }
        if (firstVisibleItem == 0 || firstVisibleItem == 1) {
            if (rl_title.getVisibility() == View.VISIBLE) {

                rl_title.setVisibility(View.GONE);
                AnimationSet animationSet = new AnimationSet(true);
                // Hide animation: alpha from 0.9 to 0 with a one-pixel upward shift.
                AlphaAnimation aa = new AlphaAnimation(0.9f, 0.0f);

                TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f, 1.0f, 0.0f);
                animationSet.addAnimation(aa);
                animationSet.addAnimation(ta);
                animationSet.setDuration(500);
                aa.setDuration(200);
                ta.setDuration(200);
                rl_title.startAnimation(animationSet);
            }

        } else {

            if (rl_title.getVisibility() == View.GONE) {

                rl_title.setVisibility(View.VISIBLE);
                AnimationSet animationSet = new AnimationSet(true);
                // Show animation: alpha from 0.3 to 1 with a one-pixel downward shift.
                AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
                TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f, 0.0f, 1.0f);
                animationSet.addAnimation(aa);
                animationSet.addAnimation(ta);

                animationSet.setDuration(200);
                aa.setDuration(200);
                rl_title.startAnimation(animationSet);
            }

        }
    }

    /**
     * Treats the title-bar pair and the header pair as one control. Square stores 'public' 1 and
     * circle stores 0; both pairs are restyled, and the timeline reloads with the spinner. Circle
     * needs a login: guests get a toast, and only the circle badges change.
     */
    public class OnRadioClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int userId = AppConfig.getUid(sp);
            switch (v.getId()) {
                case R.id.rb_mid_square:
                    Main.publicBadge.hide();
                    Main.publicMidBadge.hide();
                    rb_square.setBackgroundResource(R.drawable.left_hl);
                    rb_circle.setBackgroundResource(R.drawable.right);
                    rb_square.setTextColor(getResources().getColor(R.color.white));
                    rb_circle.setTextColor(getResources().getColor(R.color.black));

                    rb_mid_square.setBackgroundResource(R.drawable.timeline_left_hl);
                    rb_mid_circle.setBackgroundResource(R.drawable.timeline_right);
                    rb_mid_square.setTextColor(getResources().getColor(R.color.yellow_title));
                    rb_mid_circle.setTextColor(getResources().getColor(R.color.black));
                    sp.edit().putInt("public", 1).commit();
                    loadTimeLine(true);
                    break;
                case R.id.rb_mid_circle:
                    Main.circleBadge.hide();
                    Main.circleMidBadge.hide();
                    if (userId == -1) {
                        UIHelper.ToastMessage(context, "请登录查看圈子内容");
                    } else {
                        rb_square.setBackgroundResource(R.drawable.left);
                        rb_circle.setBackgroundResource(R.drawable.right_hl);
                        rb_square.setTextColor(getResources().getColor(R.color.black));
                        rb_circle.setTextColor(getResources().getColor(R.color.white));

                        rb_mid_square.setBackgroundResource(R.drawable.timeline_left);
                        rb_mid_circle.setBackgroundResource(R.drawable.timeline_right_hl);
                        rb_mid_square.setTextColor(getResources().getColor(R.color.black));
                        rb_mid_circle.setTextColor(getResources().getColor(R.color.yellow_title));
                        sp.edit().putInt("public", 0).commit();
                        loadTimeLine(true);
                    }
                    break;

                case R.id.rb_square:
                    // The title-bar square button also shows the header spinner at once, for
                    // guests as well.
                    progressHeader.setVisibility(View.VISIBLE);
                    Main.publicBadge.hide();
                    Main.publicMidBadge.hide();
                    rb_square.setBackgroundResource(R.drawable.left_hl);
                    rb_circle.setBackgroundResource(R.drawable.right);
                    rb_square.setTextColor(getResources().getColor(R.color.white));
                    rb_circle.setTextColor(getResources().getColor(R.color.black));

                    rb_mid_square.setBackgroundResource(R.drawable.timeline_left_hl);
                    rb_mid_circle.setBackgroundResource(R.drawable.timeline_right);
                    rb_mid_square.setTextColor(getResources().getColor(R.color.yellow_title));
                    rb_mid_circle.setTextColor(getResources().getColor(R.color.black));
                    sp.edit().putInt("public", 1).commit();
                    loadTimeLine(true);
                    break;
                case R.id.rb_circle:
                    Main.circleBadge.hide();
                    Main.circleMidBadge.hide();
                    if (userId == -1) {
                        UIHelper.ToastMessage(context, "请登录后查看圈子消息");
                    } else {
                        rb_square.setBackgroundResource(R.drawable.left);
                        rb_circle.setBackgroundResource(R.drawable.right_hl);
                        rb_square.setTextColor(getResources().getColor(R.color.black));
                        rb_circle.setTextColor(getResources().getColor(R.color.white));

                        rb_mid_square.setBackgroundResource(R.drawable.timeline_left);
                        rb_mid_circle.setBackgroundResource(R.drawable.timeline_right_hl);
                        rb_mid_square.setTextColor(getResources().getColor(R.color.black));
                        rb_mid_circle.setTextColor(getResources().getColor(R.color.yellow_title));
                        sp.edit().putInt("public", 0).commit();
                        loadTimeLine(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {

            case OnScrollListener.SCROLL_STATE_IDLE:

                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                break;
        }
    }

}

/*
 * Records a voice clip of up to 30 seconds as soon as the screen opens, shows a live microphone
 * level and a countdown, and then hands the clip and the last known position to a background
 * service. onCreate loads a cached position, asks for a network location fix, starts the countdown
 * and a screen-off observer, and then starts recording. A worker thread polls every 200 ms and
 * posts amplitude and timeout messages to imgHandler on the main thread. RECORDE_STATE is the
 * shared flag: the worker loop runs only while it equals RECORD_ING, so every stop path ends the
 * thread by changing it. Timeout, the confirm button and screen-off reject clips under one second
 * and otherwise post POST_RECORD, which uploads the clip and closes the activity.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.ixvofen.chepm.bean.LocationBean;
import com.ixvofen.chepm.observer.ScreenObserver;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.AudioRecorder;
import com.ixvofen.chepm.utils.RecordUtils;
import com.ixvofen.chepm.utils.StringUtils;

import java.io.IOException;

@SuppressLint("HandlerLeak")
public class ActivityQuickAudio extends Activity implements View.OnClickListener, AMapLocationListener {

    private static String TAG = "ActivityQuickAudio";
    //获取amr的线程
    private Thread recordThread;

    /**
     * Recorder for the current clip, created in startRecord and stopped by whichever stop path
     * runs first.
     */
    private AudioRecorder mr;
    /**
     * Seconds recorded, counted by the worker thread in 0.2 steps and checked against MAX_TIME and
     * the one-second minimum; as a static field it is shared by every instance of this activity.
     */
    private static float recordTime = 0;// 录音的时间
    private static double voiceValue = 0.0;// 麦克风获取的音量值

    //录音状态
    private static int MAX_TIME = 30;
    private static int RECORD_NO = 0;// 不在录音
    private static int RECORD_ING = 1;// 正在录音
    private static int RECORD_ED = 2;// 完成录音

    private ScreenObserver mScreenObserver;
    /**
     * Holds one of RECORD_NO, RECORD_ING or RECORD_ED; the worker thread reads it as its loop
     * condition.
     */
    private int RECORDE_STATE = 0;// 录音的状态

    /**
     * Message codes for handler; FINISH_ACTIVITY closes the screen without uploading.
     */
    private static final int FINISH_ACTIVITY = 111;
    private Button btStopRecord;
    private Button bt_cancel;
    private Button bt_confirm;
    private ImageView iv_voice;
    private TextView tv_second;

    private LocationManagerProxy mLocationManagerProxy;
    /**
     * Message code that makes handler call postRecord on the main thread.
     */
    private static final int POST_RECORD = 999;

    /**
     * Position sent with the clip: filled from the cache first and replaced by any successful
     * location fix.
     */
    private double lat;
    private double lot;
    private String address;
    private TimeCount time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_audio);
        initView();
        // The cache is read before location updates are requested, so a fix that arrives later
        // replaces the cached values rather than being replaced by them.
        initCachePosition();
        initLocation();
        // 30000 ms matches the 30-second MAX_TIME; with ticks every 1000 ms, the label counts down
        // from about 29 to 0.
        time = new TimeCount(30000, 1000);
        time.start();
        startObserver();
        // Recording starts last, once the views it updates exist.
        startRecord();
    }

    @Override
    public void onBackPressed() {
        try {
            // Back stops the recorder and leaves without uploading; RECORD_ED ends the worker
            // loop.
            mr.stop();
            voiceValue = 0.0;
            RECORDE_STATE = RECORD_ED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    private void startRecord() {
        // Guards against a second recorder and a second polling thread if recording is already
        // running.
        if (RECORDE_STATE != RECORD_ING) {
            RecordUtils.scanOldFile();
            mr = new AudioRecorder("voice");
            // The state is set before the thread starts, so the worker loop sees RECORD_ING on its
            // first check; a failed mr.start is only printed, and polling still runs.
            RECORDE_STATE = RECORD_ING;
            try {
                mr.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mythread();
        }
    }

    private void mythread() {
        recordThread = new Thread(ImgThread);
        recordThread.start();
    }

    private void postRecord() {
        Toast.makeText(getApplicationContext(), "您的语音车品正在发送，发送完毕后我们会自动转换成文字车品发布。: )", Toast.LENGTH_LONG).show();
        // The service is found by its action, and setPackage limits the intent to this app's own
        // package.
        Intent intent = new Intent("com.ixvofen.chepm.service.PostRecordService");
        intent.setPackage(getPackageName());
        intent.putExtra("address", address);
        // Coordinates are sent as strings; without a cached value or a fix they are the defaults,
        // for example "0.0", and address is null.
        intent.putExtra("lat", "" + lat);
        intent.putExtra("lot", "" + lot);
        // The clip path is fixed, so each new recording replaces the file the service is told to
        // send.
        intent.putExtra("uri", "ChePM/Voice/voice.amr");
        startService(intent);
        finish();
    }

    /**
     * 用于显示时间记录的类
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        /**
         * Left empty: the 30-second limit is enforced by the worker thread comparing recordTime
         * with MAX_TIME, not by this timer.
         */
        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left; for example, 29500 ms becomes 29.
            tv_second.setText("" + millisUntilFinished / 1000);
        }
    }

    /**
     * Main-thread handler that runs the upload or closes the activity for messages from the stop
     * paths.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POST_RECORD:
                    postRecord();
                    break;
                case FINISH_ACTIVITY:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the worker thread started by mythread and talks to the UI only through imgHandler.
     */
    private Runnable ImgThread = new Runnable() {
        @Override
        public void run() {
            recordTime = 0;
            while (RECORDE_STATE == RECORD_ING) {
                // Once the limit is reached, message 0 is sent on every pass without sleeping
                // until the main thread changes RECORDE_STATE; imgHandler's RECORD_ING check makes
                // the repeats harmless.
                if (recordTime >= MAX_TIME && MAX_TIME != 0) {
                    imgHandler.sendEmptyMessage(0);
                } else {
                    try {
                        // Each pass adds 0.2 s, so about 150 passes reach the 30-second limit.
                        Thread.sleep(200);
                        recordTime += 0.2;
                        // The state is checked again after the sleep, because another path may
                        // have stopped the recorder in the meantime.
                        if (RECORDE_STATE == RECORD_ING) {
                            voiceValue = mr.getAmplitude();
                            imgHandler.sendEmptyMessage(1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Created while the activity's fields are set up on the main thread, so its messages are
        // handled on the main looper and may touch views.
        Handler imgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Only the first timeout message acts; it flips the state, so later
                        // duplicates fall through.
                        if (RECORDE_STATE == RECORD_ING) {
                            RECORDE_STATE = RECORD_ED;
                            try {
                                mr.stop();
                                voiceValue = 0.0;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // At timeout recordTime is at least MAX_TIME, so this normally posts;
                            // a clip under one second shows a warning, returns to RECORD_NO and
                            // keeps the activity open.
                            if (recordTime < 1.0) {
                                RecordUtils.showWarnToast(ActivityQuickAudio.this);
                                RECORDE_STATE = RECORD_NO;
                            } else {
                                handler.sendEmptyMessage(POST_RECORD);
                            }
                        }
                        break;
                    case 1:
                        setRecordImage();
                        break;
                }
            }
        };

    };

    /**
     * 根据音量大小切换图片
     */
    void setRecordImage() {
        //根据获取到的音量值进行麦克风图标切换
        if (voiceValue < 200.0) {
            // Bands rise roughly by doubling; for example, an amplitude of 3000 falls in 1600–3200
            // and shows image 05. A value equal to a bound, such as exactly 400.0, or one of 24000
            // or more matches no branch, so the icon keeps its last image.
            iv_voice.setImageResource(R.drawable.mic_audio_01);
        } else if (voiceValue > 200.0 && voiceValue < 400) {
            iv_voice.setImageResource(R.drawable.mic_audio_02);
        } else if (voiceValue > 400.0 && voiceValue < 800) {
            iv_voice.setImageResource(R.drawable.mic_audio_03);
        } else if (voiceValue > 800.0 && voiceValue < 1600) {
            iv_voice.setImageResource(R.drawable.mic_audio_04);
        } else if (voiceValue > 1600.0 && voiceValue < 3200) {
            iv_voice.setImageResource(R.drawable.mic_audio_05);
        } else if (voiceValue > 3200.0 && voiceValue < 5000) {
            iv_voice.setImageResource(R.drawable.mic_audio_06);
        } else if (voiceValue > 5000.0 && voiceValue < 7000) {
            iv_voice.setImageResource(R.drawable.mic_audio_07);
        } else if (voiceValue > 7000.0 && voiceValue < 10000.0) {
            iv_voice.setImageResource(R.drawable.mic_audio_08);
        } else if (voiceValue > 10000.0 && voiceValue < 14000.0) {
            iv_voice.setImageResource(R.drawable.mic_audio_09);
        } else if (voiceValue > 14000.0 && voiceValue < 17000.0) {
            iv_voice.setImageResource(R.drawable.mic_audio_10);
        } else if (voiceValue > 17000.0 && voiceValue < 20000.0) {
            iv_voice.setImageResource(R.drawable.mic_audio_11);
        } else if (voiceValue > 20000.0 && voiceValue < 24000.0) {
            iv_voice.setImageResource(R.drawable.mic_audio_12);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops screen updates and the countdown; a recording still running is stopped here
        // without being uploaded.
        mScreenObserver.stopScreenStateUpdate();
        time.cancel();
        if (RECORDE_STATE == RECORD_ING) {
            RECORDE_STATE = RECORD_ED;// 录音线程随之结束
            try {
                mr.stop();
                voiceValue = 0.0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void startObserver() {
        mScreenObserver = new ScreenObserver(getApplicationContext());
        // Turning the screen off acts like confirm, except that a clip under one second also
        // closes the activity through FINISH_ACTIVITY.
        mScreenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                Log.i(TAG, "屏幕开启");
            }

            @Override
            public void onScreenOff() {
                Log.i(TAG, "屏幕关闭");
                if (RECORDE_STATE == RECORD_ING) {
                    RECORDE_STATE = RECORD_ED;
                    try {
                        mr.stop();
                        voiceValue = 0.0;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (recordTime < 1.0) {
                        RecordUtils.showWarnToast(ActivityQuickAudio.this);
                        RECORDE_STATE = RECORD_NO;
                        // Finishing and posting go through handler, so both run later on the main
                        // thread's queue.
                        handler.sendEmptyMessage(FINISH_ACTIVITY);
                    } else {
                        handler.sendEmptyMessage(POST_RECORD);
                    }
                }
            }
        });

    }

    private void initView() {
        btStopRecord = (Button) findViewById(R.id.btStopRecord);
        btStopRecord.setOnClickListener(this);
        bt_cancel = (Button) findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(this);
        bt_confirm = (Button) findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(this);
        iv_voice = (ImageView) findViewById(R.id.dialog_image);
        tv_second = (TextView) findViewById(R.id.tv_second);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                // Confirm works only while recording: a clip under one second is rejected and the
                // activity stays open; otherwise the upload is queued through POST_RECORD.
                if (RECORDE_STATE == RECORD_ING) {
                    RECORDE_STATE = RECORD_ED;
                    try {
                        mr.stop();
                        voiceValue = 0.0;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (recordTime < 1.0) {
                        RecordUtils.showWarnToast(this);
                        RECORDE_STATE = RECORD_NO;
                    } else {
                        handler.sendEmptyMessage(POST_RECORD);
                    }
                }
                break;
            case R.id.bt_cancel:
                // Cancel stops the recorder and closes without uploading.
                try {
                    mr.stop();
                    voiceValue = 0.0;
                    RECORDE_STATE = RECORD_ED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finish();
                break;
        }
    }

    private void initLocation() {
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        // Requests fixes from the AMap network provider with a 15 m minimum distance; GPS is then
        // switched off, so only network positioning is used.
        mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
        mLocationManagerProxy.setGpsEnable(false);
    }

    private void initCachePosition(){
        // Reads the position saved as JSON under the key "location"; if it is empty, lat, lot and
        // address keep their defaults.
        String locationJsonStr = ACache.get(getApplicationContext()).getAsString("location");
        if (!StringUtils.isEmpty(locationJsonStr)) {
            LocationBean location = JSON.parseObject(locationJsonStr, LocationBean.class);
            lat = location.getLat();
            lot = location.getLot();
            address = location.getAddress();
        }
    }
    /**
     * Plain platform location callbacks from the listener interface do nothing; only the AMap
     * callback below updates the position.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation.getAMapException().getErrorCode() != 0) {
            return;// 定位出错：保留缓存的位置
        }
        // A successful fix overwrites the cached coordinates and address that are sent with the
        // clip.
        lat = aMapLocation.getLatitude();
        lot = aMapLocation.getLongitude();
        address = aMapLocation.getAddress();
    }
}

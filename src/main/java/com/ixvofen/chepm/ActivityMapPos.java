package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;

@SuppressLint("ResourceAsColor")
public class ActivityMapPos extends Activity {
}

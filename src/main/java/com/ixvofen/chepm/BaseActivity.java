/*
 * Registers each subclass activity with the ExitAppUtils singleton when it is created and removes
 * it when it is destroyed, so it is tracked only while alive.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.os.Bundle;

import com.ixvofen.chepm.utils.ExitAppUtils;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ExitAppUtils.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ExitAppUtils.getInstance().delActivity(this);
        super.onDestroy();
    }
}

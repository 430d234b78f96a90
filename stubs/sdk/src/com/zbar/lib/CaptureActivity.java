// Stand-in for zbar's QR scanning screen com.zbar.lib.CaptureActivity (no registry serves it).
// There is no camera here, so the screen only says it cannot use the camera; its view is made in code.
package com.zbar.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫一扫");
        TextView text = new TextView(this);
        text.setText("无法使用相机");
        text.setTextSize(16);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.BLACK);
        text.setGravity(Gravity.CENTER);
        setContentView(text);
    }
}

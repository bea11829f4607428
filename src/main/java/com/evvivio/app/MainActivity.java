/*
 * Shows the activity_main layout as the screen that a tap on the playback notification opens.
 */
package com.evvivio.app;

import android.app.Activity;
import android.os.Bundle;

/** 启动页：通知栏点按时打开的应用主界面。 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}

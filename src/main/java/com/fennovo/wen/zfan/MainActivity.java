/*
 * Shows the activity_main layout and returns true from BaseActivity's shouldRefresh hook;
 * MainScreenTest sees its coin count and background redrawn at each resume.
 */
package com.fennovo.wen.zfan;

import android.os.Bundle;

import com.fennovo.wen.zfan.base.BaseActivity;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected boolean shouldRefresh() {
        return true;
    }
}

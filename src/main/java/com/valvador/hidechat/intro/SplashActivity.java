/*
 * Launch entry point: on creation it starts MainScreenActivity and then finishes itself, so
 * pressing back on the main screen does not come back here.
 */
package com.valvador.hidechat.intro;

import android.content.Intent;
import android.os.Bundle;

import com.valvador.hidechat.BaseActivity;
import com.valvador.hidechat.MainScreenActivity;

/**
 * The launcher: opens the main screen and closes itself.
 */
public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainScreenActivity.class));
        finish();
    }
}

package com.valvador.hidechat;

import android.support.v7.app.AppCompatActivity;

/**
 * The AppCompat base of every screen; FileHelper.showSnackbar finds the content view through it.
 */
public class BaseActivity extends AppCompatActivity {
}

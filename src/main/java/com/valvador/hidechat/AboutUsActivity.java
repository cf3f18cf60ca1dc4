/*
 * Shows a fixed about page, built with the AboutPage library, inside the mainView frame after
 * forcing day mode. It then sets up the toolbar with an up button and logs a current_page
 * analytics event. The up button only calls onBackPressed, so it acts like the system back key.
 */
package com.valvador.hidechat;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class AboutUsActivity extends BaseActivity {
    /**
     * Used only to read the version name for the about page.
     */
    FileHelper utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        this.utils = new FileHelper(this);
        FrameLayout mainView = (FrameLayout) findViewById(R.id.mainView);
        // Mode 0 asks for day mode; applyNightMode decides whether that changes anything.
        applyNightMode(0);
        // isRTL(false) keeps the page left-to-right. getVersionName returns null on any failure,
        // and the version line then reads "Version null".
        mainView.addView(new AboutPage(this).setImage(R.drawable.web_hi_res_512).setDescription("Beautify Screen and Hide Chats").addItem(new Element().setTitle(getResources().getString(R.string.app_name) + " is a digital curtain which hides your mobile screen and chats from peeping eyes. Now no need to lock screen after every chat just because someone is peeping, just put the curtain down and be free. Hide your private apps and type passwords even when curtain is down")).isRTL(false).addGroup("Feature list is as below:").addItem(new Element().setTitle("1. Works offline")).addItem(new Element().setTitle("2. Fully customizable")).addItem(new Element().setTitle("3. Set any photo from camera or gallery OR set color OR apply any of the beautiful themes")).addItem(new Element().setTitle("4. Option to enable click through the curtain")).addItem(new Element().setTitle("5. Option to set transparency of curtain as required")).addItem(new Element().setTitle("Version " + this.utils.getVersionName(this))).addGroup("Connect with me").addEmail("developer@mail.example", "Contact me").addWebsite("http://developer.example", "Visit my profile").addPlayStore("com.example.locationassist", "Download my other apps from Play Store").addGitHub("sample-developer", "See my GitHub profile").create());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("More Information");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up-button setup runs only when an action bar is present.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "About Activity");
        // Same current_page event shape as the theme screen; only the screen_name value differs.
        MaskViewApplication.getAnalytics().logEvent("current_page", bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so any menu selection counts as handled; only home does
        // something.
        return true;
    }

    /**
     * Only 0 (day), 1 (night) and 3 (follow system) act; any other value, such as 2, changes
     * nothing. Mode 3 is set even when it matches the current state.
     */
    void applyNightMode(int mode) {
        // A mode is set only when the current configuration differs, so mode 0 on a day
        // configuration does nothing.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (mode == 0 && nightMode != Configuration.UI_MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (mode == 1 && nightMode != Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (mode == 3) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}

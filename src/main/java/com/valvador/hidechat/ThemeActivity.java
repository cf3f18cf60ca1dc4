/*
 * Lets the user pick a theme image from a swipeable card pager and save it as the mask background.
 * The saved index in preferences sets the starting page and the applied look. selectedTheme
 * mirrors that index in memory, and the button text doubles as a state flag that both the click
 * handler and the page listener read and write. Applying updates preferences, the live mask image
 * when a handler exists, analytics and the activity result.
 */
package com.valvador.hidechat;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class ThemeActivity extends BaseActivity {
    Preferences preferences;
    int selectedTheme; //initially nothing selected
    private ThemeAdapter adapter;
    private ViewPager viewPager;
    private CardScaleListener scaleListener;

    public ThemeActivity() {
        // -1 means no theme is saved; any other value is an index into ThemeImages.themeIds.
        this.selectedTheme = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        this.preferences = new Preferences(this);
        this.viewPager = (ViewPager) findViewById(R.id.viewPager);
        final Button applyButton = (Button) findViewById(R.id.applyButton);

        // A stored index counts only while isTheme is true; getInt gives -1 for a missing key.
        if (preferences.getBoolean("isTheme") && preferences.getInt("selected") != -1) {
            selectedTheme = preferences.getInt("selected");
        }
        // The adapter gets its own list copy of the theme ids.
        adapter = new ThemeAdapter(this, new ArrayList<>(Arrays.asList(ThemeImages.themeIds)), selectedTheme);
        // The listener registers itself for page changes in its constructor, so it runs alongside
        // the listener added below.
        scaleListener = new CardScaleListener(this.viewPager, this.adapter);
        this.viewPager.setAdapter(adapter);
        this.viewPager.setPageTransformer(true, scaleListener);
        // Keeps every page alive, for example 4 for 5 themes, so the adapter never nulls a card
        // slot that CardScaleListener may read.
        this.viewPager.setOffscreenPageLimit(ThemeImages.themeIds.length - 1);
        // Sets enlarged mode; if the current card is not instantiated yet, only the flag changes
        // and scrolling applies the scale later.
        scaleListener.setEnlarged(true);
        // Opens on the saved theme and shows it as applied; with no saved theme the first page
        // opens with the default button look.
        if (selectedTheme != -1) {
            this.viewPager.setCurrentItem(selectedTheme);
            applyButton.setText(getString(R.string.applied_text));
            applyButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            this.viewPager.setCurrentItem(0);
        }
        applyButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // The button text is the state: when a page already
                                               // shows the applied text, a click does nothing.
                                               if (!getString(R.string.applied_text).equals(applyButton.getText())) {
                                                   applyButton.setText(getString(R.string.applied_text));
                                                   applyButton.setBackgroundColor(ContextCompat.getColor(ThemeActivity.this, R.color.colorPrimary));
                                                   preferences.putBoolean("isTheme", true);
                                                   selectedTheme = viewPager.getCurrentItem();
                                                   preferences.putInt("selected", viewPager.getCurrentItem());
                                                   // Theme becomes the active source: isColor, isCamera
                                                   // and isGallery are all cleared.
                                                   preferences.putBoolean("isColor", false);
                                                   preferences.putBoolean("isCamera", false);
                                                   preferences.putBoolean("isGallery", false);
                                                   int resId = ThemeImages.themeIds[selectedTheme];
                                                   try {
                                                       // The open mask's image updates at once when a
                                                       // MaskViewHandler instance exists. A
                                                       // NullPointerException here is swallowed, and the
                                                       // saved choice stays in place.
                                                       if (MaskViewHandler.getInstance() != null) {
                                                           Picasso.with(ThemeActivity.this).load(resId).fit().into(MaskViewHandler.getInstance().bodyImage);
                                                       }
                                                   } catch (NullPointerException e) {
                                                   }
                                                   Bundle bundle = new Bundle();
                                                   // The logged number is 1-based: page 0 logs "number
                                                   // : 1".
                                                   bundle.putString("theme_selected", "number : " + (selectedTheme + 1));
                                                   MaskViewApplication.getAnalytics().logEvent("theme_event", bundle);
                                                   // Result code 100 with no data; the activity keeps
                                                   // running until the user leaves.
                                                   ThemeActivity.this.setResult(100, null);

                                               }
                                           }
                                       }
        );

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                              @Override
                              public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                              }

                              @Override
                              public void onPageSelected(int position) {
                                  // Because selectedTheme changes on apply, swiping back to the
                                  // newly applied page shows it as applied.
                                  if (position == selectedTheme) {
                                      applyButton.setText(getString(R.string.applied_text));
                                      applyButton.setBackgroundColor(ContextCompat.getColor(ThemeActivity.this, R.color.colorPrimary));
                                  } else {
                                      applyButton.setText(getString(R.string.apply_text));
                                      applyButton.setBackgroundColor(ContextCompat.getColor(ThemeActivity.this, R.color.colorAccent));
                                  }
                              }

                              @Override
                              public void onPageScrollStateChanged(int state) {
                              }
                          }
        );

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Select a Theme");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "Theme Activity");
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
        // Every item counts as handled; only home acts.
        return true;
    }
}

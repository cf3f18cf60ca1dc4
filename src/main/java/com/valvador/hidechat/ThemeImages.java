package com.valvador.hidechat;

/**
 * The theme drawables; the index is the theme number stored as "selected".
 */
public class ThemeImages {
    public static final Integer[] themeIds = {R.drawable.theme_thumb_1, R.drawable.theme_thumb_2,
            R.drawable.theme_thumb_3, R.drawable.theme_thumb_4, R.drawable.theme_thumb_5, R.drawable.theme_thumb_6};

    public static final int[] imageIds = {R.drawable.theme_1, R.drawable.theme_2, R.drawable.theme_3,
            R.drawable.theme_4, R.drawable.theme_5, R.drawable.theme_6};
}

/*
 * Lets CardScaleListener reach pager cards by index, along with their count and base elevation.
 */
package com.valvador.hidechat;

import android.support.v7.widget.CardView;

public interface CardProvider {
    float getElevation();

    CardView getCard(int i);

    int getCount();
}

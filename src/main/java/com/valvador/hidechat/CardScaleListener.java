/*
 * Scales and lifts ViewPager cards during a swipe, reading cards, count and base elevation from a
 * CardProvider. The constructor registers it on the pager, so onPageScrolled runs on each scroll
 * step and blends the card being left with the one coming in. Scaling happens only while enlarged
 * is true; elevation changes either way.
 */
package com.valvador.hidechat;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

public class CardScaleListener implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    private CardProvider cardProvider;
    private boolean enlarged;
    /**
     * positionOffset from the last in-range scroll call; comparing against it tells the swipe
     * direction.
     */
    private float lastOffset;
    private ViewPager viewPager;

    public CardScaleListener(ViewPager viewPager, CardProvider cardProvider) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        this.cardProvider = cardProvider;
    }

    /**
     * Animates only on a real change, so passing the same value again does nothing. The 1.1 target
     * equals the peak scale onPageScrolled gives a fully current card. A null card only updates
     * the flag.
     */
    public void setEnlarged(boolean enlarged) {
        if (this.enlarged && !enlarged) {
            CardView cardView = this.cardProvider.getCard(this.viewPager.getCurrentItem());
            if (cardView != null) {
                cardView.animate().scaleY(1.0f);
                cardView.animate().scaleX(1.0f);
            }
        } else if (!this.enlarged && enlarged) {
            CardView cardView = this.cardProvider.getCard(this.viewPager.getCurrentItem());
            if (cardView != null) {
                cardView.animate().scaleY(1.1f);
                cardView.animate().scaleX(1.1f);
            }
        }
        this.enlarged = enlarged;
    }

    @Override
    public void transformPage(View page, float position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float realCurrentPosition;
        int nextPosition;
        float realOffset;
        float baseElevation = this.cardProvider.getElevation();
        // A falling offset means a swipe toward the lower page, so position + 1 is the card being
        // left and the offset is mirrored. Example: position 2, offset 0.7 then 0.6 gives current
        // 3, next 2, realOffset 0.4.
        if (this.lastOffset > positionOffset) {
            realCurrentPosition = position + 1;
            nextPosition = position;
            realOffset = 1.0f - positionOffset;
        } else {
            realCurrentPosition = position;
            nextPosition = position + 1;
            realOffset = positionOffset;
        }
        // Both indices must exist; on the last page next is out of range, nothing changes and
        // lastOffset keeps its old value.
        if (nextPosition <= this.cardProvider.getCount() - 1 && realCurrentPosition <= this.cardProvider.getCount() - 1) {
            CardView currentCard = this.cardProvider.getCard((int) realCurrentPosition);
            if (currentCard != null) {
                if (this.enlarged) {
                    // Scale eases from 1.1 at realOffset 0 to 1.0 at 1; at 0.4 the current card
                    // gets 1.06 and the next 1.04.
                    currentCard.setScaleX((float) (0.1d * (1.0f - realOffset) + 1.0d));
                    currentCard.setScaleY((float) (0.1d * (1.0f - realOffset) + 1.0d));
                }
                // Elevation runs between 8 × base and base; with base 2 and realOffset 0.4 the
                // current card gets 10.4 and the next 7.6.
                currentCard.setCardElevation(((1.0f - realOffset) * (baseElevation * 7.0f)) + baseElevation);
            }
            CardView nextCard = this.cardProvider.getCard(nextPosition);
            if (nextCard != null) {
                if (this.enlarged) {
                    nextCard.setScaleX((float) (0.1d * realOffset + 1.0d));
                    nextCard.setScaleY((float) (0.1d * realOffset + 1.0d));
                }
                nextCard.setCardElevation((realOffset * (7.0f * baseElevation)) + baseElevation);
            }
            this.lastOffset = positionOffset;
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

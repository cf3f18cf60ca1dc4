/*
 * Pages theme images as cards, inflating a card layout for each page and loading its image with
 * Picasso, and serves those cards to CardScaleListener. The cards list mirrors the pager: a slot
 * holds the CardView while its page exists and goes back to null in destroyItem.
 */
package com.valvador.hidechat;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ThemeAdapter extends PagerAdapter implements CardProvider {
    int selectedPosition;
    private float elevation;
    private List<CardView> cards;
    private List<Integer> themeIds;
    private Context context;

    public ThemeAdapter(Context context, ArrayList<Integer> files, int position) {
        this.selectedPosition = -1;
        this.themeIds = files;
        // Pre-filled with nulls so set(position) works for pages created in any order.
        this.cards = new ArrayList<>(this.themeIds.size());
        for (int i = 0; i < this.themeIds.size(); i++) {
            this.cards.add(null);
        }
        this.context = context;
        selectedPosition = position;
    }

    @Override
    public float getElevation() {
        return this.elevation;
    }

    @Override
    public CardView getCard(int position) {
        return this.cards.get(position);
    }

    @Override
    public int getCount() {
        return this.themeIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The inflated view itself is the page key that instantiateItem returns.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.adapter, container, false);
        container.addView(view);
        loadThumbnail(position, view);
        CardView cardView = (CardView) view.findViewById(R.id.cardView);
        // Base elevation comes from the first card with a nonzero layout elevation; a zero value
        // is read again on each new card.
        if (this.elevation == 0.0f) {
            this.elevation = cardView.getCardElevation();
        }
        // Leaves room for the 8 × base peak that CardScaleListener sets on a fully current card.
        cardView.setMaxCardElevation(this.elevation * 8.0f);
        this.cards.set(position, cardView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        this.cards.set(position, null);
    }

    private void loadThumbnail(int index, View view) {
        ImageView ivPhoto = (ImageView) view.findViewById(R.id.themeImage);
        Picasso.with(context).load(themeIds.get(index)).fit().into(ivPhoto);
    }
}

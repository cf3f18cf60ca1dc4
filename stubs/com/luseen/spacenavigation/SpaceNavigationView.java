// Stand-in for the bottom navigation bar library: a horizontal bar whose items are split
// left and right of a round centre button.
package com.luseen.spacenavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SpaceNavigationView extends LinearLayout {
    private static final String KEY_SELECTED = "com.luseen.spacenavigation.selected";

    private final List<SpaceItem> items = new ArrayList<>();
    private final List<LinearLayout> itemViews = new ArrayList<>();
    private final GradientDrawable centreBackground = new GradientDrawable();
    private ImageView centre;
    private int selected = -1;
    private boolean iconsOnly;
    private int centreIcon;
    private int activeItemColor = Color.BLACK, inactiveItemColor = Color.GRAY;
    private int activeCentreIconColor = Color.WHITE, inactiveCentreIconColor = Color.WHITE;
    private SpaceOnClickListener clickListener;
    private SpaceOnLongClickListener longClickListener;

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        centreBackground.setShape(GradientDrawable.OVAL);
        centreBackground.setColor(Color.DKGRAY);
        rebuild();
    }

    /** Restores the selected item saved by onSaveInstanceState. */
    public void initWithSaveInstanceState(Bundle savedState) {
        if (savedState != null) {
            selected = savedState.getInt(KEY_SELECTED, -1);
            tint();
        }
    }

    /** Saves the selected item. */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_SELECTED, selected);
    }

    public void addSpaceItem(SpaceItem item) {
        items.add(item);
        rebuild();
    }

    /** Shows icons only, without item names. */
    public void showIconOnly() {
        iconsOnly = true;
        rebuild();
    }

    public void setSpaceBackgroundColor(int color) { setBackgroundColor(color); }
    public void setCentreButtonIcon(int iconRes) { centreIcon = iconRes; centre.setImageResource(iconRes); }
    public void setActiveSpaceItemColor(int color) { activeItemColor = color; tint(); }
    public void setInActiveSpaceItemColor(int color) { inactiveItemColor = color; tint(); }
    public void setCentreButtonColor(int color) { centreBackground.setColor(color); centre.invalidate(); }
    public void setActiveCentreButtonIconColor(int color) { activeCentreIconColor = color; tint(); }
    public void setInActiveCentreButtonIconColor(int color) { inactiveCentreIconColor = color; tint(); }
    public void setSpaceOnClickListener(SpaceOnClickListener listener) { clickListener = listener; }
    public void setSpaceOnLongClickListener(SpaceOnLongClickListener listener) { longClickListener = listener; }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Unlike the library, which throws when fewer than two or more than four items are added, this
     * stub builds a bar from any number of items, including none.
     */
    private void rebuild() {
        removeAllViews();
        itemViews.clear();
        // The extra item of an odd count goes left of the centre: with three items, two come
        // before the centre button.
        int left = (items.size() + 1) / 2;
        for (int i = 0; i <= items.size(); i++) {
            if (i == left) addCentre();
            if (i < items.size()) addItem(i);
        }
        tint();
    }

    private void addCentre() {
        centre = new ImageView(getContext());
        centre.setContentDescription("centre");
        centre.setBackground(centreBackground);
        centre.setPadding(dp(14), dp(14), dp(14), dp(14));
        if (centreIcon != 0) centre.setImageResource(centreIcon);
        centre.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onCentreButtonClick();
        });
        centre.setOnLongClickListener(v -> {
            if (longClickListener != null) longClickListener.onCentreButtonLongClick();
            return true;
        });
        addView(centre, new LayoutParams(dp(56), dp(56)));
    }

    private void addItem(int index) {
        SpaceItem item = items.get(index);
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(item.name);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.iconRes);
        view.addView(icon, new LayoutParams(dp(24), dp(24)));
        if (!iconsOnly) {
            TextView label = new TextView(getContext());
            label.setText(item.name);
            view.addView(label);
        }
        view.setOnClickListener(v -> {
            if (index == selected) {
                if (clickListener != null) clickListener.onItemReselected(index, item.name);
            } else {
                selected = index;
                tint();
                if (clickListener != null) clickListener.onItemClick(index, item.name);
            }
        });
        view.setOnLongClickListener(v -> {
            if (longClickListener != null) longClickListener.onItemLongClick(index, item.name);
            return true;
        });
        itemViews.add(view);
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private void tint() {
        for (int i = 0; i < itemViews.size(); i++) {
            LinearLayout view = itemViews.get(i);
            int color = i == selected ? activeItemColor : inactiveItemColor;
            ((ImageView) view.getChildAt(0)).setColorFilter(color);
            if (view.getChildCount() > 1) ((TextView) view.getChildAt(1)).setTextColor(color);
        }
        centre.setColorFilter(selected < 0 ? activeCentreIconColor : inactiveCentreIconColor);
    }
}

// Stand-in for the bottom navigation bar library: long-click listener.
package com.luseen.spacenavigation;

public interface SpaceOnLongClickListener {
    void onCentreButtonLongClick();

    void onItemLongClick(int itemIndex, String itemName);
}

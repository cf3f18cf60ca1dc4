// Stand-in for the bottom navigation bar library: click listener.
package com.luseen.spacenavigation;

public interface SpaceOnClickListener {
    void onCentreButtonClick();

    /** Item clicked that was not selected. */
    void onItemClick(int itemIndex, String itemName);

    /** Already selected item clicked again. */
    void onItemReselected(int itemIndex, String itemName);
}

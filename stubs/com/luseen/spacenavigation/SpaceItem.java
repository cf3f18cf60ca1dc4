// Stand-in for the bottom navigation bar library: one bar item (name and icon resource).
package com.luseen.spacenavigation;

public class SpaceItem {
    final String name;
    final int iconRes;

    public SpaceItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }
}

// Stand-in for the bottom navigation bar library: long-click listener.
package com.luseen.spacenavigation;

public interface g {
    /** Centre button long pressed. */
    void a();

    /** Item long pressed. */
    void a(int index, String name);
}

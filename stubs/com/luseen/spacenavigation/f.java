// Stand-in for the bottom navigation bar library: click listener.
package com.luseen.spacenavigation;

public interface f {
    /** Centre button clicked. */
    void a();

    /** Item clicked that was not selected. */
    void a(int index, String name);

    /** Already selected item clicked again. */
    void b(int index, String name);
}

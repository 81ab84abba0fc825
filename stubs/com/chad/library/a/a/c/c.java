// Stand-in for com.chad.library (RecyclerView adapter helper): an item of a multi-type list, under its shrunk name.
package com.chad.library.a.a.c;

public interface c {
    /** The row type; a multi-type adapter picks the row layout by it. */
    int getItemType();
}

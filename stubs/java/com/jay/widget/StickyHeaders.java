// Stand-in for the sticky-headers RecyclerView library's StickyHeaders: an adapter tells which of
// its rows start a section.
package com.jay.widget;

public interface StickyHeaders
{
    boolean isStickyHeader(int position);
}

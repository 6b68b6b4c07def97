// Stand-in for RecyclerViewFastScroll (not served by any registry here): the adapter's title for a position.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}

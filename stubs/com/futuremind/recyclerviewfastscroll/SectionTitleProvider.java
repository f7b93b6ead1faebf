// Stand-in for RecyclerFastScroll's com.futuremind.recyclerviewfastscroll.SectionTitleProvider.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}

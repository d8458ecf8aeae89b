// Stand-in for the outside library com.viewpagerindicator, written for this project
// (not the library's real code). An indicator that follows a ViewPager.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /** Binds the indicator to the pager so it follows its pages. */
    void setViewPager(ViewPager view);

    /** Listener that gets the page-change events passed on by the indicator. */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}

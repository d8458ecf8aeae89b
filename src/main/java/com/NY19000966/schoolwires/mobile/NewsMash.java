package com.NY19000966.schoolwires.mobile;

/**
 * The news screen (NEWS button): the news mash, the entries of the selected news feeds.
 */
public class NewsMash extends MashActivity {

    @Override
    protected int getMashID() {
        // 1 selects the news mash; Sports uses 2 and SuperCorner 3.
        return 1;
    }
}

package com.NY19000966.schoolwires.mobile;

/**
 * The superintendent's (mayor's, principal's) corner (SUPERCORNER, MAYORCORNER, PRINCIPALCORNER
 * buttons): the superintendent mash, the entries of the superintendent's feeds.
 */
public class SuperCorner extends MashActivity {

    @Override
    protected int getMashID() {
        return 3;
    }
}

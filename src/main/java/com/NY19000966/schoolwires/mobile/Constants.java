package com.NY19000966.schoolwires.mobile;

/**
 * Fixed values of the app: the Google sign-in client and list metrics.
 */
public final class Constants {
    /** OAuth client of the Google sign-in page (GoogleLoginWebView). */
    public static final String GOOGLE_CLIENT_ID = "000000000000-schoolwires.apps.googleusercontent.com";

    /** Height in pixels of a one-line list row (48dp). */
    public static final int one_line_row_height = PLUtil.dpToPixels(48);

    /**
     * No instances; only the constants are used.
     */
    private Constants() {
    }
}

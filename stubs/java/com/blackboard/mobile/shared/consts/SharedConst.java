// Stand-in for the outside Blackboard mobile shared SDK (com.blackboard.mobile.shared),
// written for this project (not the SDK's real code). Holds the constants the app uses.
package com.blackboard.mobile.shared.consts;

public final class SharedConst {

    private SharedConst() {
    }

    /** Keys of the SDK configuration. */
    public enum MobileConfigField {
        APP_NAME,
        HOST_NAME,
        LOGIN_TOKEN,
        PL_TRANSLATION_LANGUAGE,
        API_NAME,
        LOCALE,
        TIMEZONE,
        CARRIER_CODE,
        CARRIER_NAME,
        DEVICEOS,
        DEVICE_MODEL,
        DEVICEOS_VESION,
        APP_VERSION,
        APP_BUILD,
        APP_VERSION_STRING,
        ANDROID_VERSION,
        DEVICE_ID,
        NETWORK_STATUS,
        LOCAL_STORAGE_PATH,
        DB_STORAGE_PATH,
        ENABLE_LOG_TO_FILE,
        LOG_LEVEL,
        ENABLE_CACHING_LOGIC,
        CERT_STORAGE_PATH
    }

    public enum SharedAppNames {
        APPNAME_MCA_LEGACY("mca_legacy");

        private final String mValue;

        SharedAppNames(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    public enum LogLevel {
        DEBUG(1);

        private final int mValue;

        LogLevel(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }
}

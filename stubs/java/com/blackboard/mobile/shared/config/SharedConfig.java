// Stand-in for the outside Blackboard mobile shared SDK (com.blackboard.mobile.shared),
// written for this project (not the SDK's real code). A tiny in-memory config store.
package com.blackboard.mobile.shared.config;

import com.blackboard.mobile.shared.consts.SharedConst.MobileConfigField;

import java.util.EnumMap;
import java.util.Map;

public final class SharedConfig {

    private static final Map<MobileConfigField, Object> sValues = new EnumMap<>(MobileConfigField.class);

    private SharedConfig() {
    }

    /** Stores {@code value} (a String, Boolean or Integer; null allowed) for {@code field}. */
    public static synchronized void setConfig(MobileConfigField field, Object value) {
        sValues.put(field, value);
    }

    /** Returns the last value set for {@code field}, or null if none was set. */
    public static synchronized Object getConfig(MobileConfigField field) {
        return sValues.get(field);
    }
}

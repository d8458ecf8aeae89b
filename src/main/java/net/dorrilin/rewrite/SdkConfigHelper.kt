package net.dorrilin.rewrite

import com.blackboard.mobile.shared.config.SharedConfig
import com.blackboard.mobile.shared.consts.SharedConst.MobileConfigField

/**
 * Hands one configuration field at a time to the maker's SDK.
 */
class SdkConfigHelper {
    fun setConfig(field: MobileConfigField, value: Any?) {
        // value goes to SharedConfig as given, null included.
        SharedConfig.setConfig(field, value)
    }
}

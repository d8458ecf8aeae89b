/*
 * Gathers device and app facts from Android system services, Build constants and the resource
 * configuration; each function reads them afresh on every call and keeps no state.
 */
package net.dorrilin.rewrite.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * What the SDK and the layouts need to know of the device.
 */
object DeviceUtil {
    fun getCarrierName(context: Context): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperatorName

    fun getCarrierCode(context: Context): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperator

    /**
     * The check is case-sensitive: MANUFACTURER "acme" with MODEL "X1" gives "acme X1", while
     * MODEL "acme X1" is used unchanged so the maker's name is not doubled.
     */
    fun getDeviceName(): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) Build.MODEL else Build.MANUFACTURER + " " + Build.MODEL

    fun getOSVersion(): String = Build.VERSION.RELEASE

    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The masked size constants rise with screen size, so both LARGE and XLARGE screens count as
     * tablets.
     */
    @JvmStatic
    fun isTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

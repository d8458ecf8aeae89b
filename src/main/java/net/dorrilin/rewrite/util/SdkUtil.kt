/*
 * Gathers app, device, locale and account settings and hands each to an SdkConfigHelper, then
 * starts the shared SDK through CESharedLifeCycleService. initSdk fills the config fields, calls
 * initSDK, then makes sure a CA certificate file is on disk and records its path. The public
 * setters push single later changes, such as a new login token, language or host, each through a
 * fresh SdkConfigHelper instance. The private helpers build the locale tag and the two storage
 * paths that initSdk passes on.
 */
package net.dorrilin.rewrite.util

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.blackboard.mobile.shared.consts.SharedConst
import com.blackboard.mobile.shared.consts.SharedConst.MobileConfigField
import com.blackboard.mobile.shared.service.CESharedLifeCycleService

import java.util.Locale

import net.dorrilin.common.PLApplication
import net.dorrilin.common.PLUtil
import net.dorrilin.rewrite.SdkConfigHelper
import net.dorrilin.rewrite.StorageUtil

object SdkUtil {
    const val DISTRICT_HOST_NAME = "https://api.schoolportal.example"

    fun initSdk(context: Context) {
        val sdkConfigHelper = SdkConfigHelper()

        sdkConfigHelper.setConfig(
            MobileConfigField.APP_NAME,
            SharedConst.SharedAppNames.APPNAME_MCA_LEGACY.value()
        )

        Log.d("SDKUtil ===>> ", "HOST_NAME ==>> " + PLUtil.getVirtualHost())

        PLUtil.getVirtualHost()?.let {
            sdkConfigHelper.setConfig(
                MobileConfigField.HOST_NAME,
                "https://$it"
            )
        }

        sdkConfigHelper.setConfig(MobileConfigField.LOGIN_TOKEN, PLUtil.getAuthToken())
        sdkConfigHelper.setConfig(
            MobileConfigField.PL_TRANSLATION_LANGUAGE,
            PLUtil.getLanguageID()
        )
        sdkConfigHelper.setConfig(MobileConfigField.API_NAME, "api")
        sdkConfigHelper.setConfig(MobileConfigField.LOCALE, getLocale())

        DateUtil.getTimeZoneStr()?.let {
            sdkConfigHelper.setConfig(
                MobileConfigField.TIMEZONE,
                it
            )
        }

        val deviceCarrierName = DeviceUtil.getCarrierName(context)
        val deviceCarrierCode = DeviceUtil.getCarrierCode(context)

        // TextUtils.isEmpty is true for both null and "", so a device without carrier data sends
        // the literal text "null" rather than an empty value.
        sdkConfigHelper.setConfig(
            MobileConfigField.CARRIER_CODE,
            if (TextUtils.isEmpty(deviceCarrierCode)) "null" else deviceCarrierCode
        )

        sdkConfigHelper.setConfig(
            MobileConfigField.CARRIER_NAME,
            if (TextUtils.isEmpty(deviceCarrierName)) "null" else deviceCarrierName
        )
        sdkConfigHelper.setConfig(MobileConfigField.DEVICEOS, "Android")
        sdkConfigHelper.setConfig(
            MobileConfigField.DEVICE_MODEL,
            DeviceUtil.getDeviceName()
        )
        sdkConfigHelper.setConfig(
            MobileConfigField.DEVICEOS_VESION,
            DeviceUtil.getOSVersion()
        )
        // Joins package name and build number with a dash, so package "com.x" with build 42 gives
        // "com.x-42".
        sdkConfigHelper.setConfig(
            MobileConfigField.APP_VERSION,
            PLApplication.getContext().packageName + "-" + PLUtil.getBuildNumber()
        )
        sdkConfigHelper.setConfig(
            MobileConfigField.APP_BUILD,
            PLUtil.getBuildNumber().toString()
        )

        sdkConfigHelper.setConfig(
            MobileConfigField.APP_VERSION_STRING,
            PLUtil.getVersionName()
        )

        sdkConfigHelper.setConfig(
            MobileConfigField.ANDROID_VERSION,
            Build.VERSION.RELEASE
        )


        sdkConfigHelper.setConfig(
            MobileConfigField.APP_NAME,
            DeviceUtil.getAppName(context)
        )
        sdkConfigHelper.setConfig(
            MobileConfigField.DEVICE_ID,
            DeviceUtil.getDeviceId(context)
        )
        sdkConfigHelper.setConfig(MobileConfigField.NETWORK_STATUS, "")
        sdkConfigHelper.setConfig(
            MobileConfigField.LOCAL_STORAGE_PATH,
            generateSdkLocalStoragePath(context)
        )
        sdkConfigHelper.setConfig(
            MobileConfigField.DB_STORAGE_PATH,
            generateSdkDbPath(context)
        )
        sdkConfigHelper.setConfig(MobileConfigField.ENABLE_LOG_TO_FILE, true)
        sdkConfigHelper.setConfig(
            MobileConfigField.LOG_LEVEL,
            SharedConst.LogLevel.DEBUG.value()
        )
        sdkConfigHelper.setConfig(MobileConfigField.ENABLE_CACHING_LOGIC, true)

        // All fields above are passed before initSDK runs, but CERT_STORAGE_PATH is set only after
        // it.
        CESharedLifeCycleService().initSDK()

        // The CA certificate is copied out of the app's assets when it is not on disk yet
        val destCaFile = BbCertificateUtil.getDestCaFile(context, BbCertificateUtil.caAssetId)
        // Both branches record the same path. The asset is copied only when the file is missing,
        // so an existing file is never refreshed.
        if (destCaFile.exists()) {
            Log.d("certcheck", "CERT Exists")
            sdkConfigHelper.setConfig(
                MobileConfigField.CERT_STORAGE_PATH,
                destCaFile.absolutePath
            )
        } else {
            Log.d("certcheck", "NO CERT Exists")
            BbCertificateUtil.copy(context, BbCertificateUtil.caAssetId, destCaFile)

            sdkConfigHelper.setConfig(
                MobileConfigField.CERT_STORAGE_PATH,
                destCaFile.absolutePath
            )
        }
    }

    /**
     * Creates a new SdkConfigHelper instead of reusing the one from initSdk.
     */
    fun setLoginToken(token: String) {
        SdkConfigHelper().setConfig(MobileConfigField.LOGIN_TOKEN, token)
    }

    fun setTranslationLanguage(language: String) {
        SdkConfigHelper().setConfig(MobileConfigField.PL_TRANSLATION_LANGUAGE, language)
    }

    fun setHostName(hostName: String) {
        SdkConfigHelper().setConfig(MobileConfigField.HOST_NAME, "https://$hostName")
    }

    /**
     * Reads the system's primary locale, not an app-level override, and builds language-country,
     * e.g. "en-US". An empty country gives "en-".
     */
    private fun getLocale(): String {
        val locale: Locale = Resources.getSystem().configuration.locales[0]
        return "${locale.language}-${locale.country}"
    }

    private fun generateSdkLocalStoragePath(context: Context): String {
        return StorageUtil.getLocalStoragePath(context)
    }

    /**
     * Uses the app's private files directory, which Android removes when the app is uninstalled.
     */
    private fun generateSdkDbPath(context: Context): String {
        return context.filesDir.absolutePath
    }
}

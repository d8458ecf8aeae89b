/*
 * Sets up the application in a fixed order: the base class first, then a Gson instance for
 * BundleUtil, then the two native libraries, then the SDK.
 */
package net.dorrilin.rewrite

import android.content.res.Resources

import com.google.gson.GsonBuilder

import net.dorrilin.common.PLApplication
import net.dorrilin.common.util.CustomRes
import net.dorrilin.rewrite.util.BundleUtil
import net.dorrilin.rewrite.util.SdkUtil

class MCAApplication : PLApplication() {
    private var customRes: CustomRes? = null

    override fun onCreate() {
        super.onCreate()
        initGsonForBundleUtil()
        initSDK()
    }

    /**
     * Wraps the base resources in CustomRes on the first call and returns that same wrapper on
     * every later call.
     */
    override fun getResources(): Resources {
        if (customRes == null) {
            customRes = CustomRes(super.getResources())
        }
        return customRes!!
    }

    private fun initSDK() {
        System.loadLibrary("gnustl_shared")
        System.loadLibrary("jniCEMca")
        SdkUtil.initSdk(this)
    }

    private fun initGsonForBundleUtil() {
        BundleUtil.setGson(GsonBuilder().create())
    }
}

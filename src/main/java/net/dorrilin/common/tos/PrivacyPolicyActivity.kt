/*
 * Shows the privacy policy as a bottom sheet as soon as the activity is created. When the user
 * agrees, it broadcasts an agree action limited to this app's own package, so only receivers in
 * the app get it, and then closes itself.
 */
package net.dorrilin.common.tos

import android.content.Intent
import android.os.Bundle

import net.dorrilin.common.PLActivity
import net.dorrilin.common.PLApplication
import net.dorrilin.common.R

class PrivacyPolicyActivity : PLActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        showPrivacyPolicySheet()
    }

    private fun showPrivacyPolicySheet() {
        val privacyBottomSheet = PrivacyBottomSheetDialog()
        val bundle = Bundle()
        bundle.putBoolean("settings_privacy", false)
        privacyBottomSheet.arguments = bundle
        privacyBottomSheet.show(supportFragmentManager, "PrivacyBottomSheetDialog")
        // The status passed to onAgreeClick is not used; the agree click alone triggers the
        // broadcast and finish.
        privacyBottomSheet.setOnClickListener(object : PrivacyBottomSheetDialog.PrivacyStatusListener{
            override fun onAgreeClick(status: Boolean) {
                sendBroadcast(Intent("BROADCAST_PRIVACY_POLICY_AGREE").apply { setPackage(PLApplication.getContext().packageName) })
                finish()
            }
        })
    }
}

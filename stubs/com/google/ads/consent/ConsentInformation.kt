// Stand-in for the ads consent library's consent information (not served here). The status the
// app sets is kept in the app's shared preferences across starts. Without the consent server the
// user's location cannot be told, so it counts as "in the EEA or unknown".
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE)

    val isRequestLocationInEeaOrUnknown: Boolean
        get() = true

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString("consent_status", null) ?: ConsentStatus.UNKNOWN.name)
        set(value) {
            prefs.edit().putString("consent_status", value.name).apply()
        }

    // answers on the main looper with the stored status, answerDelay ms later
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        // This always answers with success and ignores publisherIds; the library asks its consent
        // server and calls onFailedToUpdateConsentInfo when that fails.
        Handler(Looper.getMainLooper()).postDelayed({ listener.onConsentInfoUpdated(consentStatus) }, answerDelay)
    }

    companion object {
        /** How long the consent server takes to answer; a test's own call sets it. */
        var answerDelay = 0L

        @JvmStatic
        fun getInstance(context: Context): ConsentInformation = ConsentInformation(context.applicationContext)
    }
}

package zenvedor.snowfalllivewallpaper.activities

import android.content.Context
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.core.PrefsStore

/**
 * Wraps the consent SDK, stores results in PrefsStore and tells the caller through show or noShow.
 */
class ConsentHelper(private val c: Context) {
    val settings = PrefsStore.get(c.applicationContext)

    // true when the consent status is unknown and the user may be in the EEA
    fun isConsentUnknown() = settings.personalize.get() == settings.lastHours &&
            (settings.eeaCitizen.get() == settings.lastLevel ||
                    settings.eeaCitizen.get() == settings.adModeOne)

    /**
     * Exactly one callback runs per SDK answer and none if it never answers, which is why Begin
     * keeps its own timeout.
     */
    fun requestConsent(
        show: () -> Unit,
        noShow: () -> Unit
    ) {
        val consentInformation = ConsentInformation.getInstance(c.applicationContext)
        consentInformation.requestConsentInfoUpdate(
            arrayOf(c.getString(R.string.ADMOB_PUBLISHER_ID)),
            object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    val locationEEAOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown
                    // An EEA or unknown location stores adModeOne and maps the status. UNKNOWN
                    // keeps lastHours so Begin waits for the consent screen.
                    if (locationEEAOrUnknown) {
                        settings.eeaCitizen.set(settings.adModeOne)

                        settings.personalize.set(
                            when (consentStatus) {
                                ConsentStatus.UNKNOWN -> settings.lastHours
                                ConsentStatus.NON_PERSONALIZED -> settings.kindTwo
                                ConsentStatus.PERSONALIZED -> settings.kindOne
                            }
                        )

                        if (consentStatus == ConsentStatus.UNKNOWN) {
                            show()
                        } else {
                            noShow()
                        }
                    } else {
                        // Outside the EEA, adModeTwo is stored and no consent screen is needed.
                        settings.eeaCitizen.set(settings.adModeTwo)
                        noShow()
                    }
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    // On failure the stored prefs decide, using the same check as the first
                    // decision.
                    if (isConsentUnknown()) {
                        show()
                    } else {
                        noShow()
                    }
                }
            }
        )
    }


}

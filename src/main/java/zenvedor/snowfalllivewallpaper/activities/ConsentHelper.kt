/*
 * Decides whether ad consent still has to be asked, using stored values and the Google consent
 * SDK. isConsentUnknown reads only the stored consent and the stored EEA flag. requestConsent asks
 * the SDK with the publisher ID, stores the EEA flag and, inside the EEA, the mapped consent
 * status. It then calls show or noShow. Begin uses these two callbacks to move its state machine,
 * so each SDK answer should end in one of them.
 */
package zenvedor.snowfalllivewallpaper.activities

import android.content.Context
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.core.PrefsStore

class ConsentHelper(private val c: Context) {
    /**
     * The store is taken from the application context, so the helper holds no activity-specific
     * state of its own.
     */
    val settings = PrefsStore.get(c.applicationContext)

    // true when the consent status is unknown and the user may be in the EEA
    fun isConsentUnknown() = settings.adsConsent.get() == settings.consentUnknown &&
            (settings.eeaCitizen.get() == settings.eeaUnknown ||
                    settings.eeaCitizen.get() == settings.inEeaOrUnknown)

    /**
     * show means the consent screen is needed and noShow means it is not; each listener callback
     * invokes exactly one of them.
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
                    // The SDK reports whether the request location is in the EEA or could not be
                    // determined; both cases are treated the same.
                    val locationEEAOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown
                    // An EEA or unknown location stores inEeaOrUnknown and maps the status. UNKNOWN
                    // keeps consentUnknown so Begin waits for the consent screen.
                    if (locationEEAOrUnknown) {
                        settings.eeaCitizen.set(settings.inEeaOrUnknown)

                        settings.adsConsent.set(
                            when (consentStatus) {
                                ConsentStatus.UNKNOWN -> settings.consentUnknown
                                ConsentStatus.NON_PERSONALIZED -> settings.consentNonPersonalized
                                ConsentStatus.PERSONALIZED -> settings.consentPersonalized
                            }
                        )

                        if (consentStatus == ConsentStatus.UNKNOWN) {
                            show()
                        } else {
                            noShow()
                        }
                    } else {
                        // Outside the EEA, outsideEea is stored and no consent screen is needed.
                        settings.eeaCitizen.set(settings.outsideEea)
                        // Outside the EEA, the stored consent value is left unchanged.
                        noShow()
                    }
                }

                // On failure the decision falls back to stored values; for example,
                // consentPersonalized stored on an earlier run leads to noShow, while
                // consentUnknown together with an unknown or EEA flag leads to show.
                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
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

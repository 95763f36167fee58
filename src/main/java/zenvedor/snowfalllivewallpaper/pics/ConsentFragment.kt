/*
 * Shows the ad-consent screen: it makes fixed character ranges of two text views into clickable
 * spans that open web pages, and wires two ripple buttons that record a personalized or
 * non-personalized ad choice. The context and PrefsStore fields are set in onAttach, which the
 * fragment lifecycle runs before onViewCreated, so the listeners can use them. A choice is saved
 * only when a button's ripple ends, and it goes both to PrefsStore and to the consent SDK's
 * ConsentInformation. Each button starts its ripple only while neither button is animating, so one
 * tap's ripple blocks the other button.
 */
package zenvedor.snowfalllivewallpaper.pics

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.SimpleTextButton

class ConsentFragment : Fragment(R.layout.activity_consent_screen) {

    /**
     * Kept from onAttach so the click handlers can open pages and reach ConsentInformation without
     * a null check.
     */
    private lateinit var context:Context
    private lateinit var prefs: PrefsStore


    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
        // Fetched with the application context rather than the attaching one.
        prefs = PrefsStore.get(context.applicationContext)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //make links clickable
        val headText = SpannableString(requireView().findViewById<AppCompatTextView>(ViewIds.consentTextHead).text).apply {
            // 19 and 31 are character offsets into the head text as it stands in the layout. If
            // that string is shorter than 31 characters, setSpan throws, so the offsets must
            // change whenever the string does.
            addClickSpan(this,19,31) {
                val url = "https://support.google.com/admob/answer/6128543?hl=en"
                openUrl(context = context ,url)
            }
        }

        val bottomText = SpannableString(requireView().findViewById<AppCompatTextView>(ViewIds.consentTextBottom).text).apply {
            // Same rule as above: the bottom text must be at least 97 characters long.
            addClickSpan(this,70,97) {
                val url = getString(R.string.PrivacyPolicy)
                openUrl(context = context, url)
            }
        }

        requireView().findViewById<TextView>(ViewIds.consentTextHead).apply {
            text = headText
            // LinkMovementMethod sends touches to the ClickableSpan; without it the span is drawn
            // but does not react.
            movementMethod = LinkMovementMethod.getInstance()
        }
        requireView().findViewById<TextView>(ViewIds.consentTextBottom).apply {
            text = bottomText
            movementMethod = LinkMovementMethod.getInstance()
        }

        //make buttons clickable
        requireView().findViewById<SimpleTextButton>(ViewIds.personalizedButton).setListener(object : SimpleTextButton.ButtonListener {
            override fun onClick() {
                // Ignores the tap while either button's ripple is running, so two choices cannot
                // be in progress at once.
                if (!requireView().findViewById<SimpleTextButton>(ViewIds.personalizedButton).isAnimating()
                    && !requireView().findViewById<SimpleTextButton>(ViewIds.nonPersonalizedButton).isAnimating()
                ) {
                    requireView().findViewById<SimpleTextButton>(ViewIds.personalizedButton).startRipple()
                }
            }

            override fun onRippleEnd() {
                // Runs when the ripple ends, not on the tap itself. The choice is written to prefs
                // first and then to the consent SDK.
                prefs.adsConsent.set(prefs.consentPersonalized)
                val consentInformation = ConsentInformation.getInstance(context)
                consentInformation.consentStatus= ConsentStatus.PERSONALIZED
            }
        })

        requireView().findViewById<SimpleTextButton>(ViewIds.nonPersonalizedButton).setListener(object : SimpleTextButton.ButtonListener {
            override fun onClick() {
                if (!requireView().findViewById<SimpleTextButton>(ViewIds.personalizedButton).isAnimating()) {
                    if (!requireView().findViewById<SimpleTextButton>(ViewIds.nonPersonalizedButton).isAnimating()) {
                        requireView().findViewById<SimpleTextButton>(ViewIds.nonPersonalizedButton).startRipple()
                    }
                }
            }

            override fun onRippleEnd() {
                prefs.adsConsent.set(prefs.consentNonPersonalized)
                val consentInformation = ConsentInformation.getInstance(context)
                consentInformation.consentStatus= ConsentStatus.NON_PERSONALIZED

            }
        })
    }

    /**
     * The span covers [from, to) with the end excluded, so 19 to 31 styles 12 characters.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
     */
    private fun addClickSpan(text: SpannableString, from: Int, to: Int, action:()->Unit) {
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {
                action()
            }

            override fun updateDrawState(ds: TextPaint) {
                // Keeps the default link styling from super, then replaces only the color.
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#474cae")
            }
        }

        text.setSpan(span, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }


    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starts the activity only when something can handle VIEW for this URI. Otherwise the tap
        // does nothing, and no ActivityNotFoundException is raised.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}

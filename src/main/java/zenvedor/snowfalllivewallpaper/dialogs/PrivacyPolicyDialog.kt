/*
 * Shows the ad-consent dialog from dialog_privacy_policy. It lets the user pick personalized or
 * non-personalized ads, or reset an earlier answer. show turns fixed character ranges of two
 * layout texts into tappable PrivacyLinkSpan links, then wires two choice buttons and the
 * toolbar's close action. Each choice writes a matching pair, the adsConsent value in PrefsStore
 * and the status in the consent SDK's ConsentInformation, and then dismisses the dialog. Button
 * presses are gated on each other's active state and on the toolbar's expanded state.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import me.drakeet.support.toast.ToastCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.SimpleTextButton
import zenvedor.snowfalllivewallpaper.customs.SmallToolbarView

/**
 * Wraps the Activity so resources, services and dialogs resolve through it; the activity field
 * also serves lifecycle checks and consent SDK calls.
 */
class PrivacyPolicyDialog(private val activity: Activity) : ContextWrapper(activity) {

    fun show() {
        // Skips everything when the Activity is finishing or destroyed, since a dialog cannot
        // attach to that window.
        if (!activity.isFinishing && !activity.isDestroyed) {

            val prefsStore: PrefsStore = PrefsStore.get(applicationContext)

            val inflatedView =
                (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.dialog_privacy_policy,
                    null,
                    false
                )
            // Uses this Activity-backed wrapper so the dialog gets the Activity's window.
            val dialog = Dialog(this, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            dialog.setContentView(inflatedView)
            // With outside touches disabled, the ways out are a choice button, the toolbar close
            // and Back.
            dialog.setCanceledOnTouchOutside(false)

            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.show()

            val privacyHeadText: AppCompatTextView = inflatedView.findViewById(ViewIds.privacyTextHead)

            // Copies the layout's text into a SpannableString. The ranges below index into that
            // resource text, so editing the string resource shifts which characters become links.
            val headSpans = SpannableString(privacyHeadText.text)

            // Takes the target string as a parameter because two separate texts receive spans.
            fun addClickSpan(string: SpannableString, startPos: Int, endPos: Int, action: () -> Unit) {

                val spanLink = PrivacyLinkSpan() { action.invoke() }

                string.setSpan(
                    spanLink,
                    startPos,
                    endPos,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Only headSpans gets this span. It must be assigned back to the view below to take
            // effect.
            addClickSpan(headSpans, 19, 31) { viewUrl(activity, "https://support.google.com/admob/answer/6128543?hl=en") }


            val privacyText: AppCompatTextView = inflatedView.findViewById(ViewIds.privacyTextBottom)

            val bottomSpans = SpannableString(privacyText.text)

            // Characters 46 up to 73 (27 characters) of the bottom text open the app's Privacy
            // Policy address through viewUrl.
            addClickSpan(bottomSpans, 46, 73) { viewUrl(activity, getString(R.string.PrivacyPolicy)) }

            // Characters 8 up to 13 open the reset confirmation. The Activity is checked again at
            // tap time, because it may have started finishing after the dialog was shown.
            addClickSpan(bottomSpans, 8, 13) {
                if (!activity.isFinishing) {
                    ResetAnswerDialog(activity).show {
                        // The reset runs inside the lambda handed to ResetAnswerDialog, not at the
                        // moment of the tap.
                        val consentInformation = ConsentInformation.getInstance(activity)

                        // Reset pairs ConsentStatus.UNKNOWN with consentUnknown. Changing one without
                        // the other leaves the stored choice and consent status disagreeing.
                        consentInformation.consentStatus = ConsentStatus.UNKNOWN

                        prefsStore.adsConsent.set(prefsStore.consentUnknown)

                    }
                }
            }




            // Assigning the copies back replaces the plain layout text. Each view also needs
            // LinkMovementMethod, or taps never reach the spans.
            privacyHeadText.text = headSpans
            privacyHeadText.movementMethod = LinkMovementMethod.getInstance()

            privacyText.text = bottomSpans
            privacyText.movementMethod = LinkMovementMethod.getInstance()


            inflatedView.findViewById<SimpleTextButton>(
                ViewIds.personalizedButton
            ).setButtonListener(object :
                SimpleTextButton.ButtonListener {
                // Toggles only when neither choice button is active and the toolbar is not
                // expanded. A repeat press, a press while the other choice is active, or a press
                // while the toolbar is expanded is ignored.
                override fun onClick() {
                    if (!inflatedView.findViewById<SimpleTextButton>(ViewIds.personalizedButton).isActive()) {
                        if (!inflatedView.findViewById<SimpleTextButton>(ViewIds.nonPersonalizedButton).isActive()) {
                            if (!inflatedView.findViewById<SmallToolbarView>(ViewIds.privacyToolbar).isExpanded()) {
                                inflatedView.findViewById<SimpleTextButton>(ViewIds.personalizedButton).toggle()
                            }
                        }
                    }
                }

                // Writes the preference first, then the SDK status, shows a short thank-you toast
                // and closes the dialog.
                override fun onRippleEnd() {

                    // consentPersonalized pairs with PERSONALIZED and consentNonPersonalized with
                    // NON_PERSONALIZED. Keep these pairs aligned with the reset button's.
                    prefsStore.adsConsent.set(prefsStore.consentPersonalized)

                    val consentInformation = ConsentInformation.getInstance(activity)

                    consentInformation.consentStatus = ConsentStatus.PERSONALIZED

                    ToastCompat.makeText(
                        baseContext, "Thank you for your choice",
                        Toast.LENGTH_SHORT
                    ).show()

                    dialog.dismiss()
                }

            }
            )

            inflatedView.findViewById<SimpleTextButton>(
                ViewIds.nonPersonalizedButton
            ).setButtonListener(object :
                SimpleTextButton.ButtonListener {
                // Uses the same three-part guard as the personalized button, with the two buttons'
                // roles swapped.
                override fun onClick() {

                    if (!inflatedView.findViewById<SimpleTextButton>(
                            ViewIds.personalizedButton
                        ).isActive()) {
                        if (!inflatedView.findViewById<SimpleTextButton>(
                                ViewIds.nonPersonalizedButton
                            ).isActive()) {
                            if (!inflatedView.findViewById<SmallToolbarView>(
                                    ViewIds.privacyToolbar
                                ).isExpanded()) {
                                inflatedView.findViewById<SimpleTextButton>(
                                    ViewIds.nonPersonalizedButton
                                ).toggle()
                            }
                        }
                    }
                }

                // Follows the same write order as the personalized choice, but shows no toast.
                override fun onRippleEnd() {

                    prefsStore.adsConsent.set(prefsStore.consentNonPersonalized)

                    val consentInformation = ConsentInformation.getInstance(activity)

                    consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED

                    dialog.dismiss()
                }

            }
            )

            inflatedView.findViewById<SmallToolbarView>(
                ViewIds.privacyToolbar
            ).setOnCloseListener(object : SmallToolbarView.OnCloseListener {
                // Close is ignored while either choice button is active, so closing and choosing
                // cannot both proceed.
                override fun onClose() {

                    if (!inflatedView.findViewById<SimpleTextButton>(
                            ViewIds.personalizedButton
                        ).isActive()) {
                        if (!inflatedView.findViewById<SimpleTextButton>(
                                ViewIds.nonPersonalizedButton
                            ).isActive()) {
                            dialog.dismiss()
                        }
                    }

                }
            })

            // Cancelling only dismisses the dialog; the stored consent and the SDK status keep
            // their previous values.
            dialog.setOnCancelListener { dialog.dismiss() }
        }
    }

    /**
     * Behaves like GeneralInfoDialog.LinkSpan: a tap runs action, and the colour is overridden
     * after the default link styling.
     */
    class PrivacyLinkSpan(private val action: () -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) = action.invoke()

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color =
                Color.parseColor("#474cae");
        }
    }

    /**
     * Called with the Activity here. The resolveActivity check means a URL with no handling app is
     * ignored rather than throwing.
     */
    private fun viewUrl(
        context: Context,
        url: String
    ) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

}

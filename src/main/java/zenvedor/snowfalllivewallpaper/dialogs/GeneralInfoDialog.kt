/*
 * Shows an information dialog over a live Activity, with a tappable legal notice, a share button
 * and, until the user has rated, a rate button. show builds the dialog from the dialog_infogeneral
 * layout, then wires spans and button listeners that read PrefsStore values to decide what is
 * shown. LinkSpan turns a tap on a span into a callback, and viewUrl opens the Terms or Privacy
 * Policy addresses. The rate flow hands off to RateAppDialog and reports back through onRated,
 * while the Personalized Ads link opens PrivacyPolicyDialog on the same Activity.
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
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.drakeet.support.toast.ToastCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.SimpleTextButton
import zenvedor.snowfalllivewallpaper.customs.SmallToolbarView

/**
 * Wraps the Activity so resources, system services and startActivity go through it; the activity
 * field is kept for lifecycle checks and for the dialogs this one opens.
 */
class GeneralInfoDialog(private val activity: Activity) : ContextWrapper(activity) {


    /**
     * onRated is called only from the first callback given to RateAppDialog; it is never called
     * when rateUsClicked was already true, because the rate button then gets no listener.
     */
    fun show(onRated: () -> Unit) {
        // A dialog on a finishing or destroyed Activity has no valid window to attach to, so the
        // whole setup is skipped and nothing is shown.
        if (!activity.isFinishing && !activity.isDestroyed) {

            val prefsStore: PrefsStore = PrefsStore.get(applicationContext)

            val inflatedView =
                (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.dialog_infogeneral,
                    null,
                    false
                )
            // Built on this wrapper rather than the application context, so the dialog uses the
            // Activity's window.
            val dialog = Dialog(this, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            dialog.setContentView(inflatedView)
            dialog.setCanceledOnTouchOutside(false)

            // A transparent window background lets the layout draw its own background instead of
            // the theme's frame.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.show()

            // The extra sentence is appended under the same eeaCitizen check as the third span
            // below. The short text is 75 characters long, so a 92–108 span on it would be out of
            // range for setSpan.
            val appInfo = "By using this app you agree to our Terms and Conditions and Privacy Policy.${if (prefsStore.eeaCitizen.get() != prefsStore.outsideEea) " Check also your Personalized Ads settings." else ""}"

            val spanString = SpannableString(appInfo)

            // Closes over spanString, so spans are added in place. Each range must match the
            // literal text: "Terms and Conditions" starts at index 35 and is 20 characters long,
            // giving the end index 55.
            fun addClickSpan(startPos: Int, endPos: Int, action: () -> Unit) {

                val spanLink = LinkSpan() { action.invoke() }

                spanString.setSpan(
                    spanLink,
                    startPos,
                    endPos,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Ranges of "Terms and Conditions", "Privacy Policy" and "Personalized Ads" in appInfo
            addClickSpan(35, 55) { viewUrl(this, getString(R.string.Terms)) }
            addClickSpan(60, 74) { viewUrl(this, getString(R.string.PrivacyPolicy)) }

            if (prefsStore.eeaCitizen.get() != prefsStore.outsideEea ) {
                // Opens the ad-consent dialog on the same Activity, so the ad choice can be
                // changed from here.
                addClickSpan(92, 108) { PrivacyPolicyDialog(activity).show() }
            }

            val appInfoView: AppCompatTextView = inflatedView.findViewById(ViewIds.infoGeneralText)

            appInfoView.text = spanString
            // Without LinkMovementMethod the ClickableSpans are drawn, but taps on them are not
            // delivered.
            appInfoView.movementMethod = LinkMovementMethod.getInstance()

            inflatedView.findViewById<SmallToolbarView>(
                ViewIds.toolbarInfoGeneral
            ).setOnCloseListener(object : SmallToolbarView.OnCloseListener {
                override fun onClose() {
                    dialog.dismiss()
                }
            })

            inflatedView.findViewById<SimpleTextButton>(
                ViewIds.shareInfoGeneral
            ).setButtonListener(object :
                SimpleTextButton.ButtonListener {
                // While the rate button is live (rateUsClicked false), a share press is ignored if
                // the rate button is active. After rating, the rate button is hidden, so the share
                // toggle runs unconditionally.
                override fun onClick() {

                    if (!prefsStore.rateUsClicked.get()) {
                        if (!inflatedView.findViewById<SimpleTextButton>(
                                ViewIds.rateInfoGeneral
                            ).isActive()) {
                            inflatedView.findViewById<SimpleTextButton>(
                                ViewIds.shareInfoGeneral
                            ).toggle()
                        }
                    } else {
                        inflatedView.findViewById<SimpleTextButton>(
                            ViewIds.shareInfoGeneral
                        ).toggle()
                    }
                }

                // Shares the store listing URL built from this package name through a chooser. If
                // startActivity throws, the exception is recorded to Crashlytics and a long toast
                // is shown.
                override fun onRippleEnd() {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=${applicationContext.packageName}"
                    )
                    try {
                        startActivity(Intent.createChooser(intent, "Share this app with your friends..."))
                    } catch (ex: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(ex)
                        ToastCompat.makeText(
                            activity, "We found no apps on your phone to handle sharing functionality!",
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }

            }
            )


            // The rate button gets a listener only while rateUsClicked is false. Otherwise it is
            // hidden and the prompt switches to the sharing text, the same state the rate callback
            // below leaves behind.
            if (!prefsStore.rateUsClicked.get()) {

                inflatedView.findViewById<SimpleTextButton>(
                    ViewIds.rateInfoGeneral
                ).setButtonListener(object :
                    SimpleTextButton.ButtonListener {
                    override fun onClick() {
                        // Mirrors the share button's guard, so a rate press is ignored while the
                        // share button is active.
                        if (!inflatedView.findViewById<SimpleTextButton>(
                                ViewIds.shareInfoGeneral
                            ).isActive()) {
                            inflatedView.findViewById<SimpleTextButton>(
                                ViewIds.rateInfoGeneral
                            ).toggle()
                        }
                    }

                    override fun onRippleEnd() {

                        // The first callback hides this button, swaps the prompt to the sharing
                        // text and then calls onRated. The second callback is empty, so that path
                        // leaves this dialog unchanged.
                        RateAppDialog(activity).showRateDialog(
                            "Back",
                            {
                                inflatedView.findViewById<SimpleTextButton>(
                                    ViewIds.rateInfoGeneral
                                ).visibility = View.GONE

                                inflatedView.findViewById<AppCompatTextView>(
                                    ViewIds.enjoyText
                                ).text = "If you enjoy this app please consider sharing it with your friends."

                                onRated()
                            }, {}
                        )
                    }

                }
                )

            } else {
                inflatedView.findViewById<SimpleTextButton>(
                    ViewIds.rateInfoGeneral
                ).visibility = View.GONE
                inflatedView.findViewById<AppCompatTextView>(
                    ViewIds.enjoyText
                ).text = "If you enjoy this app please consider sharing it with your friends."
            }

            // Touches outside are disabled, so cancelling (for example with Back) only dismisses
            // the dialog. No preference or callback is touched.
            dialog.setOnCancelListener { dialog.dismiss() }
        }
    }

    class LinkSpan(private val action: () -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) = action.invoke()

        /**
         * super applies the default link styling, and then only the colour is overridden, so the
         * rest of the link look stays.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color =
                Color.parseColor("#474cae");
        }
    }

    /**
     * Opens url in an app that handles ACTION_VIEW. The resolveActivity check avoids
     * ActivityNotFoundException, so with no handler the tap does nothing.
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

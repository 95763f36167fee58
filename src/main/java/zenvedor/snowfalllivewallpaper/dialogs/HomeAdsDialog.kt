/*
 * Shows a promo dialog for another app, using an image read from the app's files directory and
 * sized from the stored store info, then reports that it has finished by calling totalFinish. Each
 * of the three text buttons starts its press animation only while none of them is animating, and
 * acts in onRippleEnd. Tapping the image acts at once, like the install button. Don't show again
 * and install set homeAdsClicked; continue does not. Dismissal through a button, the image, a
 * back-press cancel or a failed image load also calls totalFinish.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.DebouncedClickListener
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.SimpleTextButton

class HomeAdsDialog {

    /**
     * Uses the system display density and truncates toward zero, for example 33dp at density 2.75
     * gives 90.75 and so 90 px.
     */
    private fun dpToPx(dp: Float): Int {
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).toInt()
    }

    fun showHomeAds(
        activity: Activity,
        totalFinish: (() -> Unit)
    ) {
        // When the activity is finishing or destroyed, nothing is shown and totalFinish is never
        // called, so a caller waiting on it gets no callback.
        if (!activity.isFinishing && !activity.isDestroyed) {
            val prefs: PrefsStore = PrefsStore.get(activity.applicationContext)

            val layout =
                (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.dialog_home_ads,
                    null,
                    false
                )
            // The params object is changed in place before setContentView, so the stored width and
            // height, given in dp, take effect at the first layout pass.
            layout.findViewById<AppCompatImageView>(ViewIds.homeAdsImage).apply {
                val params = layoutParams
                params.width = dpToPx(prefs.storeInfo.width)
                params.height = dpToPx(prefs.storeInfo.height)
            }

            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout)
            dialog.setCanceledOnTouchOutside(false)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))//set transparent background
            dialog.show()

            // Loads picAds.jpg from the app files directory without the memory or disk cache, as a
            // new promo is saved under the same name. If setting up the load throws, the dialog
            // closes and totalFinish runs.
            try {
                Glide.with(activity.applicationContext)
                    .load(File("${activity.filesDir.path}", "picAds.jpg"))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(layout.findViewById<AppCompatImageView>(ViewIds.homeAdsImage));
            } catch (ex: Exception) {
                ex.printStackTrace()
                dialog.dismiss()
                totalFinish()
            }

            // Looks up the buttons on each call. Because all three are checked, a tap on any
            // button while another is still animating is ignored, so only one action can start.
            fun noButtonAnimating() = !layout.findViewById<SimpleTextButton>(ViewIds.dontShowAgainButton).isAnimating() &&
                    !layout.findViewById<SimpleTextButton>(ViewIds.continueButton).isAnimating() &&
                    !layout.findViewById<SimpleTextButton>(ViewIds.installButton).isAnimating()

            layout.findViewById<SimpleTextButton>(ViewIds.dontShowAgainButton)
                .setButtonListener(object : SimpleTextButton.ButtonListener {
                    override fun onClick() {
                        if (noButtonAnimating())
                            layout.findViewById<SimpleTextButton>(ViewIds.dontShowAgainButton).playPressAnimation()
                    }

                    // The flag is saved before closing, so this choice is recorded even if
                    // totalFinish goes on to end the activity.
                    override fun onRippleEnd() {
                        prefs.homeAdsClicked.set(true)
                        dialog.dismiss()
                        totalFinish()
                    }
                })
            layout.findViewById<SimpleTextButton>(ViewIds.continueButton)
                .setButtonListener(object : SimpleTextButton.ButtonListener {
                    override fun onClick() {
                        if (noButtonAnimating())
                            layout.findViewById<SimpleTextButton>(ViewIds.continueButton).playPressAnimation()
                    }

                    override fun onRippleEnd() {
                        // Closes the dialog without saving the clicked flag.
                        dialog.dismiss()
                        totalFinish()
                    }
                })
            layout.findViewById<SimpleTextButton>(ViewIds.installButton)
                .setButtonListener(object : SimpleTextButton.ButtonListener {
                    override fun onClick() {
                        if (noButtonAnimating())
                            layout.findViewById<SimpleTextButton>(ViewIds.installButton).playPressAnimation()
                    }

                    // The flag is set before the launch attempt, so it is recorded even when
                    // neither the market app nor a browser can open the listing.
                    override fun onRippleEnd() {
                        prefs.homeAdsClicked.set(true)
                        try {
                            val intent = (Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "market://details?id=" +
                                            prefs.storeInfo.packageApp
                                )
                            )).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            activity.startActivity(intent)
                        } catch (exception: ActivityNotFoundException) {
                            viewUrl(
                                activity, "https://play.google.com" +
                                        "/store/apps/details?id=" + prefs.storeInfo.packageApp
                            )
                        }
                        // The dialog closes and totalFinish runs whether or not a store or browser
                        // was opened.
                        dialog.dismiss()
                        totalFinish()
                    }
                })

            layout.findViewById<AppCompatImageView>(ViewIds.homeAdsImage)
                .setOnClickListener(object : DebouncedClickListener() {
                    override fun onDebouncedClick(v: View) {
                        prefs.homeAdsClicked.set(true)
                        try {
                            val intent = (Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "market://details?id=" +
                                            prefs.storeInfo.packageApp
                                )
                            )).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            activity.startActivity(intent)
                        } catch (exception: ActivityNotFoundException) {
                            viewUrl(
                                activity, "https://play.google.com" +
                                        "/store/apps/details?id=" + prefs.storeInfo.packageApp
                            )
                        }
                        dialog.dismiss()
                        totalFinish()
                    }
                })

            // A back press cancels the dialog; since outside touches cannot cancel it, this is the
            // only way it closes without a button or the image.
            dialog.setOnCancelListener(DialogInterface.OnCancelListener {
                dialog.dismiss()
                totalFinish()
            })
        }
    }

    /**
     * Opens the URL only if some activity resolves it; otherwise it silently does nothing, and the
     * caller still dismisses the dialog.
     */
    private fun viewUrl(context: Context, url: String) {
        (Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        ))?.also {
            if (it.resolveActivity(context.packageManager) != null)
                context.startActivity(it)
        }
    }

}

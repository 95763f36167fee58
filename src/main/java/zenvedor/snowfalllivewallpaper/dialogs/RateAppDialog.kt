/*
 * Shows a rating dialog with five star buttons plus comment and exit buttons, driven by a
 * two-phase state in selectedRating. When a star's ripple ends, its index 0..4 goes to
 * onRatingChosen. Index 4 opens the store listing and closes the dialog. Indices 0..3 tint the
 * stars up to the one chosen, fade in the comment and exit buttons, call rated() and move to phase
 * 1. In phase 1 the comment button sends code 10, which opens a feedback email, and the exit
 * button sends code 11, which closes the dialog and calls onExit.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import me.drakeet.support.toast.ToastCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.FeedbackEmailer
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.customs.SimpleTextButton

class RateAppDialog(private val activity: Activity) : ContextWrapper(activity) {

    /**
     * These codes lie outside the star indices 0..4, so onRatingChosen can tell button presses
     * from star choices.
     */
    private val feedbackChoice = 10
    private val laterChoice = 11
    // 0 while no star has been chosen, 1 once a rating has been given
    private var selectedRating = 0

    /**
     * Alpha is set to 0 before the view is made visible, so it never flashes at full opacity
     * before the 500 ms fade to 1.
     */
    private fun fadeIn(view: View) {
        view.alpha = 0F
        view.visibility = View.VISIBLE
        view.animate()
                .alpha(1F)
                .setDuration(500)
                .start()
    }

    /**
     * The intent starts only if some installed activity resolves it; otherwise nothing happens.
     */
    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    /**
     * Returns true only when none of the given stars is rippling, so a new star ripple cannot
     * start while another star is still animating.
     */
    private class NoStarRipplingCheck(
            private val views: Array<out ImageButtonView>
    ) : (() -> Boolean) {
        override fun invoke(): Boolean {
            return views.none{it.isRippling}
        }
    }

    /**
     * Builds and shows the dialog, then wires all the buttons to onRatingChosen. rated() fires on
     * any rating, and onExit fires only on the exit button in phase 1.
     */
    @SuppressLint("NewApi")
    fun showRateDialog(
            exitText: String = "Exit",
            rated: () -> Unit,
            onExit: () -> Unit
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val prefs = PrefsStore.get(applicationContext)
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = inflater.inflate(R.layout.dialog_rate_app, null, false)
        Glide.with(this).load("file:///android_asset/drawables/star.png").into(rootView.findViewById<AppCompatImageView>(ViewIds.starImage))
        val star1 = rootView.findViewById<ImageButtonView>(ViewIds.s1)
        val star2 = rootView.findViewById<ImageButtonView>(ViewIds.s2)
        val star3 = rootView.findViewById<ImageButtonView>(ViewIds.s3)
        val star4 = rootView.findViewById<ImageButtonView>(ViewIds.s4)
        val star5 = rootView.findViewById<ImageButtonView>(ViewIds.s5)
        val allStars = arrayOf(star1, star2, star3, star4, star5)
        val noStarRippling : () -> Boolean = NoStarRipplingCheck(allStars)
        // The exit label comes from the caller and defaults to "Exit".
        rootView.findViewById<SimpleTextButton>(ViewIds.exitRate).setText(exitText)
        val dialog = Dialog(this, android.R.style.Theme_Dialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(rootView)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()
        // Example in phase 0: which = 2 passes the 0..3 check, so the comment and exit buttons
        // appear and the phase becomes 1. which = 4 opens the store. which = 10 or 11 does nothing
        // in phase 0.
        val onRatingChosen = { which: Int ->
            if (selectedRating == 0) {
                // Any value outside 0..3 reaches here, but only 4 acts. The button codes 10 and 11
                // fall through with no effect.
                if (which < 0 || 3 < which) {
                    if (which == 4) {
                        prefs.rateUsClicked.set(true)
                        try {
                            // This tries the store app's market scheme first. If no app handles
                            // it, the catch opens the web listing through openUrl.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            openUrl(this, "https://play.google.com/store/apps/details?id=$packageName")
                        }
                        rated()
                        dialog.dismiss()
                    }
                } else {
                    prefs.rateUsClicked.set(true)
                    fadeIn(rootView.findViewById(ViewIds.commentRate))
                    fadeIn(rootView.findViewById(ViewIds.exitRate))
                    rated()
                    // From now on a star ripple shows the "already chosen" toast instead of
                    // changing the rating.
                    selectedRating = 1
                }
            } else if (selectedRating == 1) {
                if (which == feedbackChoice) {
                    FeedbackEmailer(this).sendFeedbackEmail()
                } else if (which == laterChoice) {
                    // Choosing "later" also records rateUsClicked, so every path that closes the
                    // dialog sets it.
                    prefs.rateUsClicked.set(true)
                    dialog.dismiss()
                    onExit()
                }
            }
        }
        // Each listener captures its own index i, which is the value later passed to
        // onRatingChosen.
        for(i in 0 until allStars.size){
            allStars[i].setListener(object : ImageButtonView.Listener {
                override fun onClick() {
                    // The ripple starts only if no star is rippling; rating is deferred to
                    // onRippleEnd.
                    if(noStarRippling()) allStars[i].startRipple()
                }
                override fun onRippleEnd() {
                    if (selectedRating == 0) {
                        // For i in 0..3, stars 0..i are tinted; for example, i = 2 tints the first
                        // three. The fifth star skips tinting because choosing it dismisses the
                        // dialog.
                        if(i != 4 && i >= 0) {
                            for (j in 0..i) {
                                allStars[j].setTintResource(R.color.rateUsActive)
                            }
                        }
                        onRatingChosen(i)
                    }else{
                        ToastCompat.makeText(this@RateAppDialog , "You have already chosen!", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        rootView.findViewById<SimpleTextButton>(ViewIds.commentRate).setListener(object : SimpleTextButton.ButtonListener {
            override fun onRippleEnd() {
                onRatingChosen(feedbackChoice)
            }
            override fun onClick() {
                // The comment and exit buttons exclude each other: one will not start its ripple
                // while the other is rippling.
                if (!rootView.findViewById<SimpleTextButton>(ViewIds.exitRate).isRippling) rootView.findViewById<SimpleTextButton>(ViewIds.commentRate).startRipple()
            }
        })
        rootView.findViewById<SimpleTextButton>(ViewIds.exitRate).setListener(object : SimpleTextButton.ButtonListener {
            override fun onClick() {
                if (!rootView.findViewById<SimpleTextButton>(ViewIds.commentRate).isRippling) rootView.findViewById<SimpleTextButton>(ViewIds.exitRate).startRipple()
            }
            override fun onRippleEnd() {
                onRatingChosen(laterChoice)
            }
        })
    }

}

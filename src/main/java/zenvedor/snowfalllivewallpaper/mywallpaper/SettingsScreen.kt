/*
 * Wires the wallpaper's settings and preview controls to their actions: opening the photo cropper,
 * showing or hiding the snow options bar, opening the snow and sound popups, resetting saved snow
 * settings, leaving the preview, sharing a store link and offering a purchase. Every handler
 * shares one busy flag, so a tap on any control is ignored while another action is running. Both
 * setup methods look up their views by id on the activity, so its layout must be set before either
 * is called. Ripple buttons run their action when the ripple ends, while plain buttons run it on
 * the debounced click itself.
 */
package zenvedor.snowfalllivewallpaper.mywallpaper

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.drakeet.support.toast.ToastCompat
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.DebouncedClickListener
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.customs.CardRelativeLayout
import zenvedor.snowfalllivewallpaper.customs.GenericView
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.dialogs.PurchaseDialog
import zenvedor.snowfalllivewallpaper.dialogs.SnowDirectionPopup
import zenvedor.snowfalllivewallpaper.dialogs.SnowOptionsPopup
import zenvedor.snowfalllivewallpaper.dialogs.SoundPopup
import zenvedor.snowfalllivewallpaper.simpleimagepick.PhotoCropperActivity

class SettingsScreen(private val activity: Activity) {

    // Blocks further taps while an action is running
    private var busy = false
    private val preferences: PrefsStore = PrefsStore.get(activity.applicationContext)

    /**
     * For plain clicks the tap sets busy and runs the action at once, and nothing here clears the
     * flag again. Each action passed in must end by setting busy back to false itself, or every
     * later tap on any control is dropped.
     */
    private fun bindClick(view: View, action: () -> Unit) {
        view.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                if (!busy) {
                    busy = true
                    action()
                }
            }
        })
    }

    // Starts the ripple on tap and runs the action once it ends
    private fun bindButton(button: ImageButtonView, action: () -> Unit) {
        button.setListener(object : ImageButtonView.Listener {
            override fun onRippleEnd() {
                // busy is cleared only after the action returns, so taps made during the ripple or
                // the action stay blocked; onRippleEnd itself does not check busy.
                action()
                busy = false
            }

            override fun onClick() {
                if (!busy) {
                    busy = true
                    button.startRipple()
                }
            }
        })
    }

    /**
     * setClicked is invoked only from the snow toggle's onStateChanged, once per state change.
     */
    fun setupOptions(setClicked: () -> Unit) {

        val photoButton = activity.findViewById<ImageButtonView>(ViewIds.gallery)
        bindButton(photoButton) {
            // isCropLaunched is set before the cropper starts. The cropper is started for a result
            // with request code 1 and the caller extra "withWallpaper".
            PrefsStore.isCropLaunched = true
            val intent = Intent()
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("caller", "withWallpaper")
            intent.setClass(activity.applicationContext, PhotoCropperActivity::class.java)
            activity.startActivityForResult(intent, 1)
            busy = false
        }

        val optionsButton = activity.findViewById<ImageButtonView>(ViewIds.snow_options)
        bindButton(optionsButton) {
            // Toggles snowHideable. VISIBLE becomes GONE and the bar gets a transparent
            // background, and GONE becomes VISIBLE and the bar gets the rounded background. Any
            // other visibility, such as INVISIBLE, matches neither branch and leaves both views
            // unchanged.
            when (activity.findViewById<LinearLayout>(ViewIds.snowHideable).visibility) {
                View.VISIBLE -> {
                    activity.findViewById<LinearLayout>(ViewIds.snowOptionsBar).setBackgroundColor(Color.parseColor("#00000000"))
                    activity.findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.GONE
                }
                View.GONE -> {
                    activity.findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.VISIBLE
                    activity.findViewById<LinearLayout>(ViewIds.snowOptionsBar).setBackgroundResource(R.drawable.round_corners_scrollbar)
                }
            }
        }

        // The four SnowOptionsPopup buttons differ only in the string resource they pass, and
        // every popup here is anchored on cardRelativeLayout.
        val buttonSnowSize = activity.findViewById<ImageButtonView>(ViewIds.snowSize)
        bindButton(buttonSnowSize) {
            SnowOptionsPopup(activity).show(R.string.snowSize, true, anchor = activity.findViewById<CardRelativeLayout>(ViewIds.cardRelativeLayout))
        }

        val buttonSnowDensity = activity.findViewById<ImageButtonView>(ViewIds.snow_intensity)
        bindButton(buttonSnowDensity) {
            SnowOptionsPopup(activity).show(R.string.snowIntensity, true, anchor = activity.findViewById<CardRelativeLayout>(ViewIds.cardRelativeLayout))
        }

        val buttonSnowDirection = activity.findViewById<ImageButtonView>(ViewIds.snow_direction)
        bindButton(buttonSnowDirection) {
            SnowDirectionPopup(activity).showPopup(true, anchor = activity.findViewById<CardRelativeLayout>(ViewIds.cardRelativeLayout))
        }

        val buttonRefreshRate = activity.findViewById<ImageButtonView>(ViewIds.snow_opacity)
        bindButton(buttonRefreshRate) {
            SnowOptionsPopup(activity).show(R.string.snowOpacity, true, anchor = activity.findViewById<CardRelativeLayout>(ViewIds.cardRelativeLayout))
        }

        val buttonScrollingSpeed = activity.findViewById<ImageButtonView>(ViewIds.snow_velocity)
        bindButton(buttonScrollingSpeed) {
            SnowOptionsPopup(activity).show(R.string.snowVelocity, true, anchor = activity.findViewById<CardRelativeLayout>(ViewIds.cardRelativeLayout))
        }

        val buttonSound = activity.findViewById<ImageButtonView>(ViewIds.volume)
        bindButton(buttonSound) {
            SoundPopup(activity).show(activity.findViewById<CardRelativeLayout>(ViewIds.cardRelativeLayout))
        }

        val snowToggleGeneric = activity.findViewById<GenericView>(ViewIds.snowToggle)
        snowToggleGeneric.listener = object : GenericView.OnToggleListener {
            // The toggle takes busy and switches the same view off through setStateOn(false). busy
            // is not cleared here, so other controls stay blocked until onStateChanged arrives.
            override fun onToggle() {
                if (!busy) {
                    busy = true
                    activity.findViewById<GenericView>(ViewIds.snowToggle).setStateOn(false)
                }
            }

            // setClicked runs before busy is released, so any work it does happens while other
            // taps are still ignored.
            override fun onStateChanged(isOn: Boolean) {
                setClicked()
                busy = false
            }
        }

        val resetButton = activity.findViewById<ImageButtonView>(ViewIds.resetAll)
        // Resets the five snow settings of this wallpaper and flags the snow as changed.
        bindButton(resetButton) {
            preferences.snowSizeMyWall.reset()
            preferences.snowDirectionMyWall.reset()
            preferences.snowVelocityMyWall.reset()
            preferences.snowOpacityMyWall.reset()
            preferences.snowIntensityMyWall.reset()
            PrefsStore.isSnowOptionsChanged = true
        }
    }

    fun setupPreview() {

        val backButton = activity.findViewById<ConstraintLayout>(ViewIds.myWallpaperLayout)
            .findViewById<AppCompatImageButton>(ViewIds.backPreview)
        // busy is cleared before finishPreview and finish run, because this listener has no later
        // callback that would release it.
        bindClick(backButton) {
            activity.setResult(Activity.RESULT_OK)
            busy = false
            PreviewState.finishPreview(activity, true)
            activity.finish()
        }

        val shareButton = activity.findViewById<ConstraintLayout>(ViewIds.myWallpaperLayout)
            .findViewById<AppCompatImageButton>(ViewIds.sharePreview)
        bindClick(shareButton) {
            // The shared text is a store page link built from the app's own package name.
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val shareBody = "https://play.google.com/store/apps/details?id=${activity.applicationContext.packageName}"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            try {
                // Starting the chooser can throw. The catch prints the trace, records it to
                // Crashlytics and shows a toast with duration 1, which is Toast.LENGTH_LONG.
                activity.startActivity(Intent.createChooser(sharingIntent, "Share this app with your friends..."))
                // isShareChooserShown is set only when the chooser started.
                PrefsStore.isShareChooserShown = true
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                ToastCompat.makeText(
                    activity,
                    "We found no apps on your phone to handle sharing functionality!",
                    1
                ).show()
            }
            // Placed after the try block, so busy is released whether the chooser opened or
            // failed.
            busy = false
        }

        // levelOne, notifyUser and levelTwo hide the ad-free button. Only levelThree gives it a
        // click listener, and the purchase callback hides the button afterwards. Any other billing
        // value leaves the button as the layout defines it, with no listener.
        when (preferences.billingState.get()) {
            preferences.levelOne, preferences.notifyUser, preferences.levelTwo -> {
                activity.findViewById<ConstraintLayout>(ViewIds.myWallpaperLayout)
                    .findViewById<AppCompatImageButton>(ViewIds.adFreePreview)
                    .visibility = View.GONE
            }
            preferences.levelThree -> {
                val donateBtn = activity.findViewById<ConstraintLayout>(ViewIds.myWallpaperLayout)
                    .findViewById<AppCompatImageButton>(ViewIds.adFreePreview)
                bindClick(donateBtn) {
                    PurchaseDialog().show(activity) {
                        activity.findViewById<ConstraintLayout>(ViewIds.myWallpaperLayout)
                            .findViewById<AppCompatImageButton>(ViewIds.adFreePreview)
                            .visibility = View.GONE
                    }
                    // busy is cleared once show returns, without waiting for its
                    // callback.
                    busy = false
                }
            }
        }
    }
}

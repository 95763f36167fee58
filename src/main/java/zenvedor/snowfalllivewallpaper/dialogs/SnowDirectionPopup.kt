/*
 * Shows a popup of five snow-direction buttons above an anchor view and stores the tapped button's
 * index as the chosen direction. showPopup builds and places the window, tints the stored choice,
 * and binds each button through bindButton. bindButton waits until the button's ripple ends before
 * writing, and uses the busy flag to drop other taps in the meantime. When myWall is true a single
 * preference slot is used; otherwise the slot is keyed by direction. Either write also raises
 * PrefsStore.isSnowOptionsChanged.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView

class SnowDirectionPopup(private val activity: Activity) {

    // Set while an option's ripple is running, so other taps are ignored until it ends
    private var busy = false

    /**
     * direction selects which keyed slot is read and written when myWall is false; it is ignored
     * when myWall is true.
     */
    fun showPopup(myWall: Boolean, direction: Int = 0, anchor: View) {

        // A finishing or destroyed activity has no usable window to attach the popup to, so
        // nothing is built.
        if (activity.isFinishing || activity.isDestroyed) return

        // Nothing is shown until the anchor has been laid out.
        if (anchor.width <= 0) return

        val prefs = PrefsStore.get(activity.applicationContext)
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = layoutInflater.inflate(R.layout.dialog_sidebar_snow_direction, null, false)
        contentView.setBackgroundResource(R.drawable.round_corners_window)

        // The popup is 96.3% of the anchor's width and centered on it. For example, an anchor of
        // 1000 px gives widthPx 963 and offsetX 18, since 18.5 is truncated.
        val widthPx = (anchor.width * 0.963f).toInt()
        val offsetX = ((anchor.width - widthPx) * 0.5f).toInt()
        // The negative offset lifts the popup above the anchor's bottom edge. At density 2.0 this
        // is -234 px; toInt truncates toward zero.
        val offsetY = dpToPx(-117f)

        val popup = PopupWindow(contentView, widthPx, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            animationStyle = R.style.popup_window_animation
            isTouchable = true
            // Touches outside the window dismiss it, and the transparent background leaves only
            // the content's rounded corners visible.
            isOutsideTouchable = true
            update(0, 0, widthPx, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        popup.showAsDropDown(anchor, offsetX, offsetY)


        val firstOption = contentView.findViewById<ImageButtonView>(ViewIds.firstDirectionButton)
        val secondOption = contentView.findViewById<ImageButtonView>(ViewIds.secondDirectionButton)
        val thirdOption = contentView.findViewById<ImageButtonView>(ViewIds.thirdDirectionButton)
        val fourthOption = contentView.findViewById<ImageButtonView>(ViewIds.fourthDirectionButton)
        val fifthOption = contentView.findViewById<ImageButtonView>(ViewIds.fifthDirectionButton)

        val options = arrayOf(firstOption, secondOption, thirdOption, fourthOption, fifthOption)

        // The stored index must lie in 0..4, or indexing options throws.
        if (myWall) {
            for (i in options.indices) {
                // Only the stored index gets darkButtons; every other button gets passiveText.
                if (i == prefs.snowDirectionMyWall.get()) options[i].setTintResource(R.color.darkButtons)
                else options[i].setTintResource(R.color.passiveText)
            }
            options[prefs.snowDirectionMyWall.get()].setTintResource(R.color.darkButtons)

            options.forEachIndexed { index, button ->
                button.bindButton {
                    // The old index is read and untinted before the new one is stored. Doing these
                    // steps the other way round would untint the new choice and leave the old one
                    // dark.
                    options[prefs.snowDirectionMyWall.get()].setTintResource(R.color.passiveText)
                    prefs.snowDirectionMyWall.set(index)
                    options[index].setTintResource(R.color.darkButtons)
                    PrefsStore.isSnowOptionsChanged = true
                }
            }
        } else {
            for (i in options.indices) {
                if (i == prefs.snowDirection.get(direction)) options[i].setTintResource(R.color.darkButtons)
                else options[i].setTintResource(R.color.passiveText)
            }
            options[prefs.snowDirection.get(direction)].setTintResource(R.color.darkButtons)

            options.forEachIndexed { index, button ->
                button.bindButton {
                    // The keyed branch keeps the same order as the myWall branch, with the slot
                    // selected by direction.
                    options.forEach { options[prefs.snowDirection.get(direction)].setTintResource(R.color.passiveText) }
                    prefs.snowDirection.set(index, direction)
                    options[index].setTintResource(R.color.darkButtons)
                    PrefsStore.isSnowOptionsChanged = true
                }
            }
        }
        // The close button keeps its own ripple state and ignores busy. The popup is dismissed
        // only after its ripple ends, and isShowing skips a window already closed by an outside
        // touch.
        contentView.findViewById<ImageButtonView>(ViewIds.closeButton).setOnClickListener(object : ImageButtonView.Listener {
            override fun onRippleEnd() {
                if (popup.isShowing) popup.dismiss()
            }
            override fun onClick() {
                if (!contentView.findViewById<ImageButtonView>(ViewIds.closeButton).isRippling) contentView.findViewById<ImageButtonView>(ViewIds.closeButton).startRipple()
            }
        })
    }

    /**
     * action runs from onRippleEnd, not onClick, so the preference changes only after the ripple
     * finishes. busy is reset only there, so taps stay blocked until then.
     */
    private fun ImageButtonView.bindButton(action: () -> Unit) {
        this.setOnClickListener(object : ImageButtonView.Listener {
            override fun onClick() {
                if (!busy) {
                    busy = true
                    this@bindButton.startRipple()
                }
            }
            override fun onRippleEnd() {
                action()
                busy = false
            }
        })
    }

    /**
     * The conversion uses the system display density, not the activity's resources.
     */
    private fun dpToPx(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
}

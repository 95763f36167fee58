/*
 * Shows a color-picking dialog and keeps the choice in preferences. show() builds a rounded
 * RelativeLayout, opens an untitled Theme_Dialog holding it, then adds a 300 dp square
 * ColorPickerView seeded from prefs.photoBackColor. When the picker reports its set click,
 * ConfirmListener writes finalColor back to photoBackColor, passes it to the caller's onSelect and
 * dismisses the dialog, so the stored value carries one show() over to the next.
 */
package zenvedor.snowfalllivewallpaper.simpleimagepick

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.core.PrefsStore

/**
 * Builds and shows a dialog holding one ColorPickerView; the chosen color is passed to onSelect
 * and stored in prefs.photoBackColor.
 */
class ColorPickerDialog {
    /**
     * Converts with the system display density and truncates toward zero: at density 2.75, 300 dp
     * gives 825 px and 15 dp gives 41 px (41.25 cut down).
     */
    private fun dpToPx(dp: Float): Int {
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).toInt()
    }

    class ConfirmListener(
        private val prefs: PrefsStore,
        private val picker: ColorPickerView,
        private val onSelect: (Int) -> Unit,
        private val dialog: Dialog
    ) : ColorPickerView.OnSetClickListener {

        override fun onSetClick() {
            // Stored first so the next show() opens on this color, since show() seeds the picker
            // from photoBackColor.
            prefs.photoBackColor.set(picker.finalColor)
            onSelect(picker.finalColor)
            dialog.dismiss()
        }
    }

    @SuppressLint("NewApi")
    fun show(context: Context, onSelect: (Int) -> Unit) {
        val rootLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        rootLayout.layoutParams = params
        rootLayout.setBackgroundResource(R.drawable.round_corners_window)

        val prefs = PrefsStore.get(context.getApplicationContext())

        val dialog = Dialog(context, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(rootLayout)
        dialog.setCanceledOnTouchOutside(true)
        // A transparent window background lets the round_corners_window drawable on rootLayout be
        // the visible frame instead of the theme's rectangle.
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // The picker opens on the last confirmed color, and finalColor is also the value
        // ConfirmListener reads when the user confirms.
        var color = prefs.photoBackColor.get()
        val controller = ColorPickerView(context)
        controller.finalColor = color

        val colorParams = RelativeLayout.LayoutParams(dpToPx(300f), dpToPx(300f))
        colorParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        colorParams.topMargin = dpToPx(15f)

        controller.layoutParams = colorParams
        controller.id = View.generateViewId()

        controller.setOnSetClickListener(ConfirmListener(prefs, controller, onSelect, dialog))

        rootLayout.addView(controller)
    }
}

/*
 * Shows the user's own current wallpaper photo as a full-width card whose shape follows the
 * screen's aspect ratio, with a clear button and a tap that opens MyPhoto. bind measures the real
 * display, derives the card size from baseSize, wires the clear button and the card tap, then
 * calls loadImage. loadImage reads myPhoto0.png from filesDir with Glide caching turned off, so
 * calling it again later shows a replaced photo. It does nothing until a bind has stored the image
 * view. Launches go through the shared PreviewState flags, and activityStarted is called after
 * each launch.
 */
package zenvedor.snowfalllivewallpaper.items

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.customs.CardRelativeLayout
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.mywallpaper.MyPhoto

import java.io.File

/**
 * scale only feeds scaled() for corner radii; baseSize sets the card height; the two callbacks let
 * the owner react to clearing and to a launched screen.
 */
class ActiveWallpaperItem(
    private val activity: Activity,
    private val scale: Float,
    private val baseSize: Float,
    private val clearPressed: () -> Unit,
    private val activityStarted: () -> Unit
) : Item() {
    private val isLollipop = Build.VERSION.SDK_INT >= 21
    /**
     * Turns a design value into pixels relative to scale, e.g. with scale 1000, scaled(10f) = 10 *
     * 0.0022 * 1000 = 22 px.
     */
    private fun scaled(value: Float) = value * 0.0022f * scale

    /**
     * Recomputed on every bind; loadImage reads cardHeight for the pre-21 corner radius, so it is
     * 0 until the first bind.
     */
    private var cardWidth = 0f
    private var cardHeight = 0f
    private lateinit var image: AppCompatImageView

    /**
     * Returning the whole span count makes this card take a full row of the grid.
     */
    override fun getSpanSize(totalSpanSize: Int, position: Int): Int {
        return totalSpanSize
    }

    override fun getLayout(): Int = R.layout.item_my_wallpaper_active

    @SuppressLint("NewApi")
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >=30) {
            activity.display!!.getRealMetrics(metrics)
        } else {
            activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        }
        // Height over width of the full display, e.g. 2340 / 1080 ≈ 2.167 on a portrait phone.
        val ratio = metrics.heightPixels.toFloat() / metrics.widthPixels.toFloat()
        cardHeight = 0.45f * baseSize
        // Width = height / ratio keeps the card shaped like the screen, e.g. baseSize 2000 gives a
        // height of 900 and a width of 900 / 2.167 ≈ 415 px.
        cardWidth = cardHeight / ratio

        image = viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
            .findViewById<AppCompatImageView>(
            ViewIds.image)
        viewHolder.itemView.findViewById<ImageButtonView>(ViewIds.clearButton).listener = object : ImageButtonView.Listener {
            override fun onClick() {
                val buttonView = viewHolder.itemView.findViewById<ImageButtonView>(ViewIds.clearButton)
                // A tap during a running ripple is ignored, so the ripple is not restarted.
                if (!buttonView.isRippling) buttonView.startRipple()
            }
            override fun onRippleEnd() {
                // clearPressed is deferred to the ripple's end rather than fired in onClick.
                clearPressed.invoke()
            }
        }
        viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView).also {
            it.setCornerRadius(scaled(10.0f))
            it.setMargin(0.0f)
            it.layoutParams.height = cardHeight.toInt()
            it.layoutParams.width = cardWidth.toInt()
            it.background = GradientDrawable().apply {
                setColor(ResourcesCompat.getColor(it.resources, R.color.brightColor, null))
                cornerRadius = scaled(11.0f)
            }
            it.setOnClickListener {
                PreviewState.tickCloseTimer()

                // The preview flag is set before the activity starts, so a second tap is ignored.
                // Taps before launchHoldOffUntil do nothing.
                if (!PreviewState.previewOpen) {
                    if (SystemClock.uptimeMillis() > PreviewState.launchHoldOffUntil) {
                        PreviewState.previewOpen = true
                        val intent = Intent()
                        // With CLEAR_TOP, an existing MyPhoto in the task is brought forward and
                        // the activities above it are closed, instead of stacking a second copy.
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.setClass(
                            activity,
                            MyPhoto::class.java
                        )

                        // Request code 1; the result goes back to the hosting activity's
                        // onActivityResult.
                        activity.startActivityForResult(
                            intent,
                            1
                        )
                        // Runs only when a launch actually happened, after startActivityForResult
                        // returns.
                        activityStarted.invoke()
                    }
                }
            }

            val textView = it.findViewById<AppCompatTextView>(ViewIds.title)
            (textView.layoutParams as RelativeLayout.LayoutParams).also {
                // The title row is 10% and its text 4.5% of the card height, e.g. 90 px and 40.5
                // px for a 900 px card.
                it.height = (cardHeight * 0.1f).toInt()
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardHeight * 0.045f)
            }
            // Only the height is forced; the image's width comes from the layout.
            image.layoutParams.height =
                cardHeight.toInt()
        }
        // Called last so cardHeight and image are already set for this bind.
        loadImage()
    }

    /**
     * Public so the owner can refresh the picture after the file changes; the same file path is
     * always used.
     */
    fun loadImage() {
        // The image view is only known after the first bind
        if (::image.isInitialized) {
            // API 21+ loads without a transform, while older versions round the bitmap itself.
            if (isLollipop) {
                Glide.with(activity)
                    .load(Uri.fromFile(File(activity.filesDir, "myPhoto0.png")))
                    .placeholder(ColorDrawable(ResourcesCompat.getColor(activity.resources, R.color.mainBack, null)))
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.placeholder)
                    .into(image)
            } else {
                Glide.with(activity)
                    .load(Uri.fromFile(File(activity.filesDir, "myPhoto0.png")))
                    .transform(RoundedCorners((cardHeight * 0.019f).toInt()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(ColorDrawable(ResourcesCompat.getColor(activity.resources, R.color.mainBack, null)))
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .into(image)
            }
        }
    }
}

/*
 * Shows one premium picture as a grid card with a title, a like toggle and a tap that opens
 * ShowPreview. bind reads the entry at index from dataStore.premiumPics each time, so likes and
 * downloads shown come from that shared in-memory list and from boolean prefs keyed by the raw id.
 * Server counters are incremented at most once per picture: likes through
 * alreadyLikedPremiumPrefix, downloads through alreadyDownlPremiumPrefix. The image URL is built
 * from serverPreviewPath and cached per picture through getPreviewLink and savePreviewLink once
 * Glide loads it. Launches share the PreviewState guard with the other items.
 */
package zenvedor.snowfalllivewallpaper.items

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.activities.ShowPreview
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.WallpaperServer
import zenvedor.snowfalllivewallpaper.customs.CardRelativeLayout
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView

/**
 * index must be valid for dataStore.premiumPics; the list is indexed on every bind and on every
 * click.
 */
class PremiumItem(
    private val name: String,
    private val activity: Activity,
    private val scale: Float,
    private val cardHeight: Float,
    private val spanCount: Int,
    private val dataStore: PrefsStore,
    private val index: Int
) : Item() {
    private val isLollipop = Build.VERSION.SDK_INT >= 21
    /**
     * Design value to pixels, e.g. scale 1000 turns 10f into 22 px.
     */
    private fun scaled(value: Float) = value * 0.0022f * scale

    /**
     * Integer division decides the columns per item, e.g. a total span of 6 with spanCount 3 gives
     * 2, so three cards share a row.
     */
    override fun getSpanSize(totalSpanSize: Int, position: Int): Int {
        return totalSpanSize / spanCount
    }

    override fun getLayout(): Int = R.layout.item_premium

    @SuppressLint("NewApi")
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Id of the picture as used for the server and the preview link cache
        val pictureId = dataStore.premiumPics[index].id + 2000
        // The server id is the stored id plus 2000 (id 5 gives 2005 and serverPreviewPath + "2005.jpg").
        // Preference keys and intent extras use the raw id.
        val previewLink = dataStore.serverPreviewPath.get() + (pictureId) + ".jpg"
        // Clears any drawable left from an earlier bind of this recycled view before the new load
        // starts.
        viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
            .findViewById<ImageView>(ViewIds.image).setImageDrawable(null)
        viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView).also {
            it.setCornerRadius(scaled(10.0f))
            it.setMargin(0.0f)
            // Elevation exists only from API 21, so older versions skip it.
            if (isLollipop) it.elevation = 10.0f
            it.layoutParams.height = cardHeight.toInt()
            it.background = GradientDrawable().apply {
                setColor(ResourcesCompat.getColor(it.resources, R.color.brightColor, null))
                cornerRadius = scaled(11.0f)
            }
        }

        viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
            .findViewById<TextView>(ViewIds.title).also {
                it.text = name
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardHeight * 0.045f)
            }

        viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
            .findViewById<ImageButtonView>(ViewIds.likeButton).also { likeButton ->
                (likeButton.layoutParams as LinearLayout.LayoutParams).also {
                    // The like button is a square of 15% of the card height with a small negative
                    // end margin, e.g. 600 px gives 90 px and -9 px.
                    it.width = (cardHeight * 0.15f).toInt()
                    it.height = (cardHeight * 0.15f).toInt()
                    it.marginEnd = -(cardHeight * 0.015f).toInt()
                }
                // The icon follows the stored liked flag for the raw id, so it is correct after
                // rebinding.
                likeButton.setImageResource(
                    if (dataStore.getPrefBoolean(
                            dataStore.likedPremiumPrefix, dataStore.premiumPics[index].id
                        )
                    ) {
                        R.drawable.like
                    } else {
                        R.drawable.dislike
                    }
                )
                likeButton.listener = object : ImageButtonView.Listener {
                    override fun onRippleEnd() {

                    }

                    override fun onClick() {
                        likeButton.startRipple()
                        // The liked state is read from prefs on each tap and then flipped, so the
                        // pref, not the icon, is the source of truth.
                        if (dataStore.getPrefBoolean(
                                dataStore.likedPremiumPrefix,
                                dataStore.premiumPics[index].id
                            )
                        ) {
                            dataStore.setPrefBoolean(
                                dataStore.likedPremiumPrefix,
                                dataStore.premiumPics[index].id, false
                            )
                            likeButton.setImageResource(R.drawable.dislike)
                            // An unlike only lowers the in-memory count; no request is sent for
                            // it.
                            dataStore.premiumPics[index].let {
                                it.likes = it.likes - 1
                            }
                        } else {
                            dataStore.setPrefBoolean(
                                dataStore.likedPremiumPrefix,
                                dataStore.premiumPics[index].id, true
                            )
                            likeButton.setImageResource(R.drawable.like)
                            dataStore.premiumPics[index].let { it.likes = it.likes + 1 }
                            // alreadyLikedPremiumPrefix stays true after an unlike, so the server
                            // gets at most one like per picture from this install.
                            if (!dataStore.getPrefBoolean(
                                    dataStore.alreadyLikedPremiumPrefix,
                                    dataStore.premiumPics[index].id
                                )) {
                                WallpaperServer(activity.applicationContext).sendIncrement(
                                    WallpaperServer.likesRequestType, pictureId
                                )
                                dataStore.setPrefBoolean(
                                    dataStore.alreadyLikedPremiumPrefix,
                                    dataStore.premiumPics[index].id,
                                    true
                                )
                            }
                        }
                    }
                }
            }

        viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
            .findViewById<ImageView>(ViewIds.image).setOnClickListener{
                PreviewState.tickCloseTimer()

            // Same PreviewState guard as the other items, but no activityStarted callback follows
            // the launch here.
            if (!PreviewState.previewOpen) {
                if (SystemClock.uptimeMillis() > PreviewState.launchHoldOffUntil) {
                    PreviewState.previewOpen = true
                    // The first opening of each picture sends a download increment and bumps the
                    // local count; the pref is set right after, so reopening does not count again.
                    if (!dataStore.getPrefBoolean(
                            dataStore.alreadyDownlPremiumPrefix,
                            dataStore.premiumPics[index].id
                        )
                    ) {
                        WallpaperServer(activity.applicationContext)
                            .sendIncrement(WallpaperServer.downloadsRequestType, pictureId)
                        dataStore.premiumPics[index].let { it.downloads++ }
                        dataStore.setPrefBoolean(
                            dataStore.alreadyDownlPremiumPrefix,
                            dataStore.premiumPics[index].id,
                            true
                        )
                    }
                    val intent = Intent()
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("picType", "premium")
                    intent.putExtra(
                        "picID",
                        dataStore.premiumPics[index].id
                    )
                    intent.putExtra(
                        "name",
                        dataStore.premiumPics[index].name
                    )
                    intent.setClass(
                        activity,
                        ShowPreview::class.java
                    )
                    // Request code 1; ShowPreview receives picType, picID and name as extras.
                    activity.startActivityForResult(
                        intent,
                        1
                    )
                }
            }
        }

        viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
            .findViewById<ImageView>(ViewIds.icon).let {
            (it.layoutParams as LinearLayout.LayoutParams).also {
                // The icon is 7% of the card height square, with start and end margins of 1% and
                // 2.2%, e.g. 42, 6 and 13 px for a 600 px card.
                it.height = (cardHeight * 0.07).toInt()
                it.width = (cardHeight * 0.07f).toInt()
                it.marginStart = (cardHeight * 0.01f).toInt()
                it.marginEnd = (cardHeight * 0.022f).toInt()
            }
        }

        var hasPreviewLink = true
        var link = previewLink
        // A stored value of a single space is treated as no cached link; then the computed
        // previewLink is loaded and hasPreviewLink becomes false.
        if (dataStore.getPreviewLink(pictureId.toString()) != " ") {
            link = dataStore.getPreviewLink(pictureId.toString())
        } else {
            hasPreviewLink = false
        }
        // API 21+ loads without a transform, while older versions round the corners with
        // RoundedCorners.
        if (isLollipop)
            Glide.with(activity)
                .load(link)
                .placeholder(ColorDrawable(ResourcesCompat.getColor(activity.resources, R.color.mainBack, null)))
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .error(R.drawable.placeholder)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide go on and show the error drawable.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The link is cached only after a successful load from the computed URL,
                        // so a failed load leaves the space marker and the computed URL is tried
                        // again on the next bind.
                        if (!hasPreviewLink) {
                            dataStore.savePreviewLink(pictureId.toString(), previewLink)
                        }
                        // False lets Glide put the drawable into the view as usual.
                        return false
                    }
                })
                .into(
                    viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
                        .findViewById<ImageView>(ViewIds.image)
                )
        else
            Glide.with(activity)
                .load(link)
                .transform(
                    RoundedCorners(
                        (cardHeight * 0.019f).toInt()
                    )
                )
                .placeholder(ColorDrawable(ResourcesCompat.getColor(activity.resources, R.color.mainBack, null)))
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .error(R.drawable.placeholder)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Same caching rule as the API 21+ branch: only a successful load of the
                        // computed URL is saved.
                        if (!hasPreviewLink) {
                            dataStore.savePreviewLink(pictureId.toString(), previewLink)
                        }
                        return false
                    }
                })
                .into(
                    viewHolder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
                        .findViewById<ImageView>(ViewIds.image)
                )
    }
}

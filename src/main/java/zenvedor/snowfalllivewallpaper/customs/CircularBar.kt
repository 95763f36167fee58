package zenvedor.snowfalllivewallpaper.customs

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Indeterminate circular progress spinner; callers only show and hide it.
 */
class CircularBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)

/*
 * Wraps a lambda as a DebouncedClickListener and runs it from every onDebouncedClick.
 */
package zenvedor.snowfalllivewallpaper.activities

import android.view.View
import zenvedor.snowfalllivewallpaper.core.DebouncedClickListener

class ClickActionListener(private val action: () -> Unit) : DebouncedClickListener() {
    override fun onDebouncedClick(v: View) { action() }
}

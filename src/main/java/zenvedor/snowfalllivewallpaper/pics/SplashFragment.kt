/*
 * Shows the splash layout and has no behavior of its own beyond the default lifecycle.
 */
package zenvedor.snowfalllivewallpaper.pics

import androidx.fragment.app.Fragment
import zenvedor.snowfalllivewallpaper.R

class SplashFragment : Fragment(R.layout.activity_splashscreen) {

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

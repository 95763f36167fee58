// Stand-in for the mobile ads SDK's ad request (not served here).
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor() {

    class Builder {
        /**
         * Ignored; the SDK keeps them.
         */
        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder = this

        fun build(): AdRequest = AdRequest()
    }
}

// Stand-in for the mobile ads SDK's ad size in dp (not served here).
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int)

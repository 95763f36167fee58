// Stand-in for the mobile ads SDK's load error (not served here).
package com.google.android.gms.ads

class LoadAdError

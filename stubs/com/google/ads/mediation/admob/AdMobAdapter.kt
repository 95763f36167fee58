// Stand-in for the mobile ads SDK's AdMob mediation adapter (not served here): only its class is
// used, to key the request's network extras.
package com.google.ads.mediation.admob

class AdMobAdapter

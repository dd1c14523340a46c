/*
 * Stands in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, not served): a plain
 * stand-in that lets the code run.
 */
package com.google.android.gms.ads

/** A request for an ad, made with [Builder]. */
class AdRequest private constructor() {

    /**
     * Has no setters, unlike Google Mobile Ads, whose builder takes keywords and a content URL.
     */
    class Builder {
        fun build() = AdRequest()
    }
}

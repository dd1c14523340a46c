/*
 * Stands in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads, not served): a plain
 * stand-in that lets the code run.
 */
package com.google.android.gms.ads

/** Why an ad did not load. */
class LoadAdError(val message: String)

// Stand-in for the Google Mobile Ads advertising id client (com.google.android.gms.ads.identifier):
// this host has no Google Play services, so the id is one kept per install.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?)

    fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE)
        val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        return Info(id)
    }
}

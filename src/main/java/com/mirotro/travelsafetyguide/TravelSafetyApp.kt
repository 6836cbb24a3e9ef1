/*
 * Application subclass whose startup passes itself to NetworkManager.init before other code runs.
 */
package com.mirotro.travelsafetyguide

import android.app.Application
import com.mirotro.travelsafetyguide.net.http.NetworkManager

class TravelSafetyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        NetworkManager.init(this)
    }
}

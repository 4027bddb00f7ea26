// Stand-in for the card terminal's GPS (com.selmetix.pos.LocationApiActivity). There is no GPS here:
// the terminal's position comes from the system property pos.location ("lat,lng").
package com.selmetix.pos

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class LocationApiActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (lat, lng) = System.getProperty("pos.location", "35.6892,51.3890").split(",").map { it.trim().toDouble() }
        setResult(RESULT_OK, Intent().putExtra("lat", lat).putExtra("lng", lng))
        finish()
    }
}

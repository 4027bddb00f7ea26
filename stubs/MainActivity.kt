// Stand-in for the card terminal's payment screen (com.selmetix.pos.MainActivity); the real app and
// its card reader can't be had here. It approves every payment that names an amount.
package com.selmetix.pos

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val amount = intent.getStringExtra("amount")
        if (amount == null) {
            setResult(RESULT_CANCELED, Intent().putExtra("error", "no amount was given to pay"))
        } else {
            val now = Date()
            setResult(
                RESULT_OK, Intent()
                    .putExtra("result", 0)
                    .putExtra("amount", amount)
                    .putExtra("additionalData", intent.getStringExtra("additionalData"))
                    .putExtra("date", SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now))
                    .putExtra("time", SimpleDateFormat("HH:mm:ss", Locale.US).format(now))
                    .putExtra("terminal", "10000001")
                    .putExtra("merchant", "200000000000001")
                    .putExtra("card", "603799******4321")
                    .putExtra("bank", "Stand-in Bank")
                    .putExtra("rrn", Random.nextLong(100_000_000_000, 1_000_000_000_000).toString())
                    .putExtra("tracking", Random.nextInt(100_000, 1_000_000).toString())
            )
        }
        finish()
    }
}

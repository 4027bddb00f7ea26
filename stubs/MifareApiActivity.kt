// Stand-in for the card terminal's Mifare reader (com.selmetix.pos.MifareApiActivity). There is no
// NFC reader here: one Mifare Classic 1K card lies on it for the whole run, held in memory.
package com.selmetix.pos

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class MifareApiActivity : Activity() {
    companion object {
        private const val TRAILER = "FFFFFFFFFFFFFF078069FFFFFFFFFFFF"
        private const val SERIAL = "5A3C91E7"

        // 16 sectors of 4 blocks of 16 bytes; block 3 of each sector holds key A, access bits, key B
        private val blocks = Array(64) { if (it % 4 == 3) TRAILER else "0".repeat(32) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val answer = Intent().putExtra("serial", SERIAL)
        val mode = intent.getStringExtra("mode")
        if (mode == "serial") {
            setResult(RESULT_OK, answer.putExtra("result", 0).putExtra("msg", "card found"))
            finish()
            return
        }
        val sector = intent.getIntExtra("sectorNumber", 0)
        val block = intent.getIntExtra("blockNumber", 0)
        val trailer = blocks[sector * 4 + 3]
        val key = if (intent.getCharExtra("keyType", 'A') == 'B') trailer.substring(20) else trailer.substring(0, 12)
        if (!key.equals(intent.getStringExtra("key"), ignoreCase = true)) {
            answer.putExtra("result", 1).putExtra("msg", "authentication failed on sector $sector")
        } else if (mode == "write") {
            val data = intent.getStringExtra("data").orEmpty()
            if (data.matches(Regex("[0-9a-fA-F]{32}"))) {
                blocks[sector * 4 + block] = data.uppercase()
                answer.putExtra("result", 0).putExtra("msg", "block written")
            } else {
                answer.putExtra("result", 1).putExtra("msg", "data must be 16 bytes as 32 hex characters")
            }
        } else {
            answer.putExtra("result", 0).putExtra("msg", "block read")
                .putExtra("data", blocks[sector * 4 + block])
                .putExtra("sectorNumber", sector).putExtra("blockNumber", block)
        }
        setResult(RESULT_OK, answer)
        finish()
    }
}

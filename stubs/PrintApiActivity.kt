// Stand-ins for the card terminal's printers: the receipt printer (com.selmetix.pos.PrintApiActivity)
// and the BP210 (com.selmetix.pos.PrintersApiActivity). There is no printer here: "printing" decodes
// the image that the app saved and reports its size.
package com.selmetix.pos

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import java.io.File

open class PrintApiActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(Environment.getExternalStorageDirectory(), "PrintImages/image.jpg")
        val image = BitmapFactory.decodeFile(file.path)
        setResult(
            RESULT_OK,
            if (image == null) Intent().putExtra("result", 1)
            else Intent().putExtra("result", 0)
                .putExtra("msg", "printed ${file.name}: ${image.width}x${image.height}")
        )
        finish()
    }
}

class PrintersApiActivity : PrintApiActivity()

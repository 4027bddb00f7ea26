/*
 * Works as a test client for another app's point-of-sale activities. Each button builds an
 * explicit Intent naming one target activity, launches it through a result launcher registered in
 * onCreate, and that launcher's callback logs the extras that come back. The launchers must be
 * registered during onCreate, because the Activity Result API rejects registration once the
 * activity has started. Before either print request, saveImage writes a JPEG under the external
 * storage root: a logo, two text strips and a scaled screenshot, built by textAsBitmap,
 * takeScreenshot and resizeBitmap and stacked by combineBitmaps. On every creation the storage
 * permissions are checked and, if any is missing, requested together.
 */
package com.selmetix.posapi

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import io.github.coordinates2country.Coordinates2Country

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, so the three values
        // below can be compared the same way.
        val readPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val writePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // All-files access is granted on the settings screen, never by the runtime request below,
        // and before Android 11 the two permissions above cover it.
        val manageAllFilesPermission =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
                PackageManager.PERMISSION_GRANTED
            } else {
                PackageManager.PERMISSION_DENIED
            }

        // This check runs on every onCreate, so while any one of the three is missing, the
        // combined request is shown again each time the activity is recreated.
        if (readPermission != PackageManager.PERMISSION_GRANTED ||
            writePermission != PackageManager.PERMISSION_GRANTED ||
            manageAllFilesPermission != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous: the launchers and listeners below are set up at once,
            // whatever the user answers.
            requestPermissions()
        }

        // On RESULT_OK this reads every payment extra, turning each missing string extra into an
        // empty string. On RESULT_CANCELED only the error extra is read. Any other result code is
        // ignored.
        val paymentResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) {
                    // result is an Int? value: it is null when no data Intent came back, because
                    // ?. stops before getIntExtra can apply its default of 1. It is 1 when the
                    // Intent exists but has no result extra.
                    val result = it.data?.getIntExtra("result", 1)
                    val amount = it.data?.getStringExtra("amount") ?: ""
                    val date = it.data?.getStringExtra("date") ?: ""
                    val time = it.data?.getStringExtra("time") ?: ""
                    val terminal = it.data?.getStringExtra("terminal") ?: ""
                    val merchant = it.data?.getStringExtra("merchant") ?: ""
                    val card = it.data?.getStringExtra("card") ?: ""
                    val bank = it.data?.getStringExtra("bank") ?: ""
                    val rrn = it.data?.getStringExtra("rrn") ?: ""
                    val tracking = it.data?.getStringExtra("tracking") ?: ""
                    val error = it.data?.getStringExtra("error") ?: ""
                    val additionalData = it.data?.getStringExtra("additionalData") ?: ""

                    Log.d("torna payment", "result: $result")
                    Log.d("torna payment ", "amount: $amount")
                    Log.d("torna payment ", "date: $date")
                    Log.d("torna payment ", "time: $time")
                    Log.d("torna payment ", "terminal: $terminal")
                    Log.d("torna payment ", "merchant: $merchant")
                    Log.d("torna payment ", "card: $card")
                    Log.d("torna payment ", "bank: $bank")
                    Log.d("torna payment ", "rrn: $rrn")
                    Log.d("torna payment ", "tracking: $tracking")
                    Log.d("torna payment ", "error: $error")
                    Log.d("torna payment ", "additionalData: $additionalData")

                } else if (it.resultCode == Activity.RESULT_CANCELED) {
                    val error = it.data?.getStringExtra("error") ?: ""
                    Log.d("torna payment ", "error: $error")
                }
            }

        // Only RESULT_OK is handled. When the msg extra is absent, msg falls back to "print
        // failed".
        val printResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) {
                    val result = it.data?.getIntExtra("result", 1)
                    val msg = it.data?.getStringExtra("msg") ?: "print failed"
                    Log.d("torna print", "result: $result")
                    Log.d("torna print ", "msg: $msg")
                }
            }

        // Handles results the same way as printResult. It is a separate launcher, used by the
        // second print button, which targets a different activity.
        val printBP210Result =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) {
                    val result = it.data?.getIntExtra("result", 1)
                    val msg = it.data?.getStringExtra("msg") ?: "print failed"
                    Log.d("torna print", "result: $result")
                    Log.d("torna print ", "msg: $msg")
                }
            }

        // On RESULT_OK the message and serial fall back to "error" when absent. The result follows
        // the same null-or-1 rule as the payment result.
        val mifareSerialResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) {
                    val result = it.data?.getIntExtra("result", 1)
                    val msg = it.data?.getStringExtra("msg") ?: "error"
                    val serialNumber = it.data?.getStringExtra("serial") ?: "error"

                    Log.d("torna mifare serial", "result: $result")
                    Log.d("torna mifare serial ", "msg: $msg")
                    Log.d("torna mifare serial ", "serial number: $serialNumber")
                }
            }

        // These views are looked up once here and then captured by the mifareReadResult callback,
        // which updates them whenever a read returns.
        val dataTextView: TextView = findViewById(R.id.textView)
        val serialTextView: TextView = findViewById(R.id.textView2)

        val mifareReadResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) {
                    val result = it.data?.getIntExtra("result", 1)
                    val msg = it.data?.getStringExtra("msg") ?: "error"
                    val serialNumber = it.data?.getStringExtra("serial") ?: "error"
                    val data = it.data?.getStringExtra("data") ?: "error"
                    // A missing sector or block extra gives -1. A missing data Intent gives null.
                    val sectorNumber = it.data?.getIntExtra("sectorNumber", -1)
                    val blockNumber = it.data?.getIntExtra("blockNumber", -1)

                    Log.d("torna mifare read", "result: $result")
                    Log.d("torna mifare read ", "msg: $msg")
                    Log.d("torna mifare read ", "serial number: $serialNumber")
                    Log.d("torna mifare read ", "dataBlock: $data")
                    Log.d("torna mifare read ", "sector Number: $sectorNumber")
                    Log.d("torna mifare read ", "block Number: $blockNumber")

                    // When the data or serial extras are absent, these views show the "error"
                    // fallback strings.
                    dataTextView.setText(data)
                    serialTextView.setText(serialNumber)
                }
            }

        val mifareWriteResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) {
                    val result = it.data?.getIntExtra("result", 1)
                    val msg = it.data?.getStringExtra("msg") ?: "error"
                    val serialNumber = it.data?.getStringExtra("serial") ?: "error"

                    Log.d("torna mifare write", "result: $result")
                    Log.d("torna mifare write ", "msg: $msg")
                    Log.d("torna mifare write ", "serial number: $serialNumber")
                }
            }

        val locationResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) {
                    // A missing lat or lng extra gives 0.0. The values are Double? and are null
                    // only when no data Intent was returned.
                    val lat = it.data?.getDoubleExtra("lat", 0.0)
                    val lng = it.data?.getDoubleExtra("lng", 0.0)

                    Log.d("torna location", "lat: $lat lng:$lng")
                    val geocoder = Geocoder(baseContext, Locale.getDefault())
                    try {
                        // getFromLocation asks for at most one address and can throw IOException,
                        // which the catch below swallows. Coordinates2Country resolves the country
                        // from the coordinates alone.
                        val addresses = geocoder.getFromLocation(lat!!, lng!!, 1)
                        val countryName = Coordinates2Country.country(lat, lng)
                        val countryName2 = Coordinates2Country.country(27.465024, 62.848298)
                        Log.d("torna address", countryName)
                        Log.d("torna address", countryName2)
                        // The returned list may be null or empty when no address matches, so only
                        // the first entry is read, and only after both checks.
                        if (addresses != null && addresses.isNotEmpty()) {
                            Log.d("torna location ", "countryName : ${addresses[0]?.countryName}")
                        }
                    } catch (e: IOException) {
                        // geocoder lookup failures are ignored
                    }

                }
            }

        val btnPay: Button = findViewById(R.id.btn_pay)
        val txtPrice: EditText = findViewById(R.id.editTextNumberDecimal2)
        // Sends mode "api", the amount as a string and a fixed additionalData extra to the target
        // activity. The intent is launched even when the amount is empty; in that case only the
        // field's hint changes and no amount extra is added.
        btnPay.setOnClickListener {
            val intent = Intent()
            intent.component =
                ComponentName("com.selmetix.pos", "com.selmetix.pos.MainActivity")
            intent.putExtra("mode", "api")
            // The text is trimmed before it is converted, so an entry of " 1500 " is sent as
            // "1500". It is never parsed as a number.
            val price = txtPrice.text.trim().toString()
            if (price.isEmpty()) {
                txtPrice.hint = "لطفا مبلغی را وارد کنید"
            } else {
                intent.putExtra("amount", price)
            }
            intent.putExtra("additionalData", "this is my additional data")
            paymentResult.launch(intent)
        }

        val btnPrint: Button = findViewById(R.id.btn_print)
        // saveImage runs synchronously on the main thread before the launch. If it returns early
        // to ask for all-files access, the print activity is still launched right after.
        btnPrint.setOnClickListener {
            saveImage()
            val intent = Intent()
            intent.component =
                ComponentName("com.selmetix.pos", "com.selmetix.pos.PrintApiActivity")
            printResult.launch(intent)
        }

        val btnPrintBP210: Button = findViewById(R.id.btn_print_bp_210)
        // Builds the same image first, then opens PrintersApiActivity through its own launcher.
        btnPrintBP210.setOnClickListener {
            saveImage()
            val intent = Intent()
            intent.component =
                ComponentName("com.selmetix.pos", "com.selmetix.pos.PrintersApiActivity")
            printBP210Result.launch(intent)
        }

        val btnMifareSerial: Button = findViewById(R.id.btn_mifare_serial)
        // Serial mode sends no extras other than the mode.
        btnMifareSerial.setOnClickListener {
            val intent = Intent()
            intent.component =
                ComponentName("com.selmetix.pos", "com.selmetix.pos.MifareApiActivity")
            intent.putExtra("mode", "serial")

            mifareSerialResult.launch(intent)
        }


        val btnMifareRead: Button = findViewById(R.id.btn_mifare_read)
        btnMifareRead.setOnClickListener {
            val intent = Intent()
            intent.component =
                ComponentName("com.selmetix.pos", "com.selmetix.pos.MifareApiActivity")
            intent.putExtra("mode", "read")
            // The sector and block go as Int extras, the key as a String and keyType as a Char
            // extra, so a receiver must read them with the matching getters.
            intent.putExtra("sectorNumber", 15)
            intent.putExtra("blockNumber", 3)
            intent.putExtra("key", "ffffffffffff")
            intent.putExtra("keyType", 'A')

            mifareReadResult.launch(intent)
        }

        val btnMifareWrite: Button = findViewById(R.id.btn_mifare_write)
        btnMifareWrite.setOnClickListener {
            val intent = Intent()
            intent.component =
                ComponentName("com.selmetix.pos", "com.selmetix.pos.MifareApiActivity")
            intent.putExtra("mode", "write")
            // Writes block 0 of sector 2 with the same key settings as the read. The data is
            // passed as a 32-character hex string.
            intent.putExtra("sectorNumber", 2)
            intent.putExtra("blockNumber", 0)
            intent.putExtra("key", "ffffffffffff")
            intent.putExtra("keyType", 'A')
            intent.putExtra("data", "00000000FFFFFFFF0000000033333333")

            mifareWriteResult.launch(intent)
        }


        val btnLocation: Button = findViewById(R.id.btn_location)
        btnLocation.setOnClickListener {
            val intent = Intent()
            intent.component =
                ComponentName("com.selmetix.pos", "com.selmetix.pos.LocationApiActivity")
            // The timeout is sent as an Int extra.
            intent.putExtra("timeout", 10)
            locationResult.launch(intent)
        }
    }

    /**
     * Builds a composite image and saves it to PrintImages/image.jpg on external storage. Any
     * exception in the steps below is logged and shown as a toast, not rethrown.
     */
    private fun saveImage() {
        try {
            // Check and request all files permission for Android 11+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Without all-files access, this opens the settings page for this package and
                // returns without writing. The user has to press the button again after granting
                // access.
                if (!Environment.isExternalStorageManager()) {
                    Toast.makeText(this, "Need permission to manage all files", Toast.LENGTH_LONG)
                        .show()
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                    return
                }
            }

            // Target directory and file
            val printDir = File(Environment.getExternalStorageDirectory(), "PrintImages")
            // mkdirs also creates missing parent directories. If it returns false, nothing is
            // written.
            if (!printDir.exists()) {
                val dirCreated = printDir.mkdirs()
                if (!dirCreated) {
                    Log.e("SaveImage", "Failed to create directory")
                    Toast.makeText(this, "Failed to create directory", Toast.LENGTH_SHORT).show()
                    return
                }
            }

            // The file name is fixed, so each call replaces the previous image.
            val imageFile = File(printDir, "image.jpg")

            // The asset stream is closed right after decoding. If decodeStream returns null,
            // logo.width below throws, and the catch block reports it.
            val inputStream = assets.open("logo.jpg")
            val logo = BitmapFactory.decodeStream(inputStream)
            inputStream.close()

            val bmpText1 = textAsBitmap("test 1")
            val bmpText2 = textAsBitmap("تست ۲")
            // The decor view's root covers the whole window, so the screenshot includes the system
            // bar areas that the window draws.
            val rootView: View = this.window.decorView.rootView
            val screenshot = takeScreenshot(rootView)
            val screen = resizeBitmap(screenshot, 400)


            Log.d("BitmapDimensions", "logo: ${logo.width}x${logo.height}")
            Log.d("BitmapDimensions", "Text1: ${bmpText1.width}x${bmpText1.height}")
            Log.d("BitmapDimensions", "Text2: ${bmpText2.width}x${bmpText2.height}")
            Log.d("BitmapDimensions", "Screen: ${screen.width}x${screen.height}")


            // The list order is the top-to-bottom order in the saved image.
            val combinedImage = combineBitmaps(listOf(logo, bmpText1, bmpText2, screen))

            // FileOutputStream creates the file or truncates an existing one before compress
            // writes to it. A null combined image leaves the file empty.
            val fos = FileOutputStream(imageFile)
            // Quality 100 is the highest JPEG quality setting; JPEG stores no alpha, so
            // transparent areas do not survive.
            combinedImage?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()

            Log.d("SaveImage", "Image saved successfully at: ${imageFile.absolutePath}")
        } catch (e: Exception) {
            Log.e("SaveImage", "Error saving image", e)
            Toast.makeText(this, "Error saving image: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Renders the view at its current laid-out size in pixels. The view must already be measured,
     * because a zero width or height makes createBitmap throw.
     */
    private fun takeScreenshot(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Keeps the aspect ratio. For example, 1080x2340 gives a ratio of about 2.1667, so the result
     * is 400x866, since toInt drops the .67.
     */
    private fun resizeBitmap(bitmap: Bitmap, newWidth: Int): Bitmap {
        val aspectRatio = bitmap.height.toFloat() / bitmap.width
        val newHeight = (newWidth * aspectRatio).toInt()
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    private fun textAsBitmap(text: String): Bitmap {

        // The font is loaded again on every call. If getFont returns null, the paint falls back to
        // the default typeface.
        val customFont = ResourcesCompat.getFont(this, R.font.extra_bold) // Load the custom font
        // Define the paint object
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = customFont
            textSize = 20f // Font size
            color = Color.BLACK // Text color
            textAlign = Paint.Align.CENTER // Text alignment
        }

        // Adjust the starting point of the baseline
        val baseline = -textPaint.ascent() // Calculate the correct baseline

        // Define the image dimensions
        val imageWidth = 380
        // The strip size is fixed at 380x30. Text wider than 380 px or taller than 30 px is
        // clipped, and CENTER alignment anchors the text at x = 190.
        val imageHeight = 30

        // Create a bitmap and canvas
        val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Fill background color
        canvas.drawColor(Color.WHITE) // Background color

        // Draw the text
        canvas.drawText(text, imageWidth / 2f, baseline, textPaint)

        return bitmap
    }

    /**
     * Stacks the bitmaps vertically on a white canvas. The canvas is as wide as the widest bitmap
     * and as tall as all heights added together. An empty list returns null.
     */
    private fun combineBitmaps(bitmaps: List<Bitmap>): Bitmap? {
        if (bitmaps.isEmpty()) return null

        var combined: Bitmap? = null
        try {
            var maxWidth = 0
            var totalHeight = 0

            // Calculate dimensions of the combined bitmap
            for (bitmap in bitmaps) {
                if (bitmap.width > maxWidth) {
                    maxWidth = bitmap.width
                }
                totalHeight += bitmap.height
            }

            // Create a new bitmap with the calculated dimensions
            val bmOverlay = Bitmap.createBitmap(maxWidth, totalHeight, bitmaps[0].config)
            val canvas = Canvas(bmOverlay)
            canvas.drawColor(Color.WHITE) // Background color

            var topMargin = 0
            for (bitmap in bitmaps) {
                // Integer division rounds odd leftovers down. The 380-wide strip above gets a left
                // margin of (400 - 380) / 2 = 10.
                val leftMargin = (maxWidth - bitmap.width) / 2 // Center horizontally
                canvas.drawBitmap(bitmap, leftMargin.toFloat(), topMargin.toFloat(), null)
                // Each bitmap starts where the previous one ended, so the images are stacked with
                // no gaps.
                topMargin += bitmap.height
            }
            combined = bmOverlay
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return combined
    }

    private fun requestPermissions() {
        // Code 100 is the value onRequestPermissionsResult compares against to recognise this
        // request.
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            ), 100
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code pass through only to the superclass.
        if (requestCode == 100) {
            // The outcome is checked but not acted on
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        }
    }
}

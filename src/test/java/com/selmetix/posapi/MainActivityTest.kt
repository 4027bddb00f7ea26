/*
 * Tests the app's MainActivity under Robolectric without running the terminal's activities. Each
 * test launches the activity with a temporary folder as external storage and clicks one button. It
 * then checks the intent started for a result in the com.selmetix.pos package, hands a hand-built
 * result back through receiveResult, and asserts on log lines, views, toasts or saved files. The
 * helpers share the activity's shadow: started empties its queue of started intents, so each click
 * sees only the starts that the click itself caused.
 */
package com.selmetix.posapi

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * TemporaryFolder gives every test a fresh, empty root and deletes it afterwards, so checks on
     * PrintImages see only files written by the current test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Order matters here: assertArrayEquals compares element by element with the array that the
     * app requests.
     */
    private val storage = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.MANAGE_EXTERNAL_STORAGE
    )

    // A device always has external storage.
    private fun launch(): Activity {
        // Both calls point external storage at the same root, so whatever the app writes under the
        // external storage directory can be read back from folder.
        ShadowEnvironment.addExternalDir(folder.root.path)
        ShadowEnvironment.setExternalStorageDirectory(folder.root.toPath())
        // setup() drives the activity through create, start and resume, so its views exist and any
        // permission request made during launch is already recorded.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // All-files access granted or not, as the user left it.
    private fun launchWithAllFilesAccess(granted: Boolean): Activity {
        // With the all-files app-op left at MODE_DEFAULT, whether the app has all-files access is
        // set only by the grant on the next line.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT
        )
        if (granted) grant(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        return launch()
    }

    /**
     * Grants add up on the application for the rest of the test; Robolectric resets them between
     * tests.
     */
    private fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /**
     * generateSequence stops at the first null, so this pops every queued start; a second call
     * returns only starts made after the first.
     */
    private fun started(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }.toList()

    // Clicks the button and returns the intent that it sent to the terminal's app.
    private fun click(activity: Activity, id: Int): Intent {
        activity.findViewById<View>(id).performClick()
        // single throws if the click started no activity, or more than one, in the terminal's
        // package; other starts, such as the settings screen, are drained and dropped.
        return started(activity).single { it.component?.packageName == "com.selmetix.pos" }
    }

    /**
     * Building a plain map keeps each value's type, so Int 15 differs from "15" and Char 'A' from
     * "A" when compared with mapOf.
     */
    private fun extras(intent: Intent) = intent.extras!!.let { extras -> extras.keySet().associateWith { extras.get(it) } }

    private fun pos(name: String) = ComponentName("com.selmetix.pos", "com.selmetix.pos.$name")

    /**
     * Tags must match exactly, so "torna payment" and "torna payment " (trailing space) are
     * separate logs.
     */
    private fun log(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun launchAsksForTheStoragePermissionsUntilAllAreGranted() {
        // With nothing granted, the first launch must ask for all three storage permissions in one
        // request with code 100.
        val request = shadowOf(launch()).lastRequestedPermission
        assertArrayEquals(storage, request.requestedPermissions)
        assertEquals(100, request.requestCode)

        // All-files access is allowed on the settings screen, not by the runtime request.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The test expects a launch with only read and write granted to request nothing, and a
        // launch whose all-files access is not granted to request again.
        assertNull(shadowOf(launch()).lastRequestedPermission)
        assertNotNull(shadowOf(launchWithAllFilesAccess(granted = false)).lastRequestedPermission)
    }

    @Test
    fun payStartsThePaymentWithTheTrimmedPriceAndLogsTheResult() {
        val activity = launch()
        // The surrounding spaces check that the amount is trimmed: the intent must carry "1200".
        activity.findViewById<EditText>(R.id.editTextNumberDecimal2).setText(" 1200 ")
        val intent = click(activity, R.id.btn_pay)
        assertEquals(pos("MainActivity"), intent.component)
        assertEquals(mapOf("mode" to "api", "amount" to "1200", "additionalData" to "this is my additional data"), extras(intent))

        val result = Intent().putExtra("result", 0).putExtra("amount", "1200").putExtra("rrn", "123456789012")
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result)
        // The result code goes under "torna payment"; the other fields go under "torna payment ".
        // Because the result has no bank extra, the app must log "bank: " with an empty value.
        assertEquals(listOf("result: 0"), log("torna payment"))
        assertTrue(log("torna payment ").containsAll(listOf("amount: 1200", "rrn: 123456789012", "bank: ")))
    }

    @Test
    fun payWithoutPriceChangesTheHintStillStartsAndLogsTheCancelledError() {
        val activity = launch()
        val intent = click(activity, R.id.btn_pay)
        // An empty price only changes the hint; the payment intent is still sent, just without an
        // amount key.
        assertEquals("لطفا مبلغی را وارد کنید", activity.findViewById<EditText>(R.id.editTextNumberDecimal2).hint)
        assertEquals(pos("MainActivity"), intent.component)
        assertEquals(mapOf("mode" to "api", "additionalData" to "this is my additional data"), extras(intent))

        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, Intent().putExtra("error", "no amount"))
        assertEquals(listOf("error: no amount"), log("torna payment "))
    }

    @Test
    fun printSavesTheComposedImageThenStartsThePrint() {
        val activity = launchWithAllFilesAccess(granted = true)
        val intent = click(activity, R.id.btn_print)
        assertEquals(pos("PrintApiActivity"), intent.component)

        val image = BitmapFactory.decodeFile(File(folder.root, "PrintImages/image.jpg").path)
        val logo = BitmapFactory.decodeStream(activity.assets.open("logo.jpg"))
        val screen = activity.window.decorView
        assertEquals(400, image.width)
        // Expected height is the logo, two 30-pixel gaps and the screenshot scaled to width 400.
        // For example, a 320x470 screen gives 400 * 1.46875 = 587.5, which toInt truncates to 587,
        // so a 100-pixel logo makes the image 747 high.
        assertEquals(logo.height + 30 + 30 + (400 * (screen.height.toFloat() / screen.width)).toInt(), image.height)
        // the logo stands on top, centred on white: its blue rectangle shows in the middle
        val middle = image.getPixel(200, 12)
        assertTrue(Color.red(middle) < 100 && Color.blue(middle) > 150)
        // The corner checks the white background around the centred logo; only its red channel is
        // tested.
        assertTrue(Color.red(image.getPixel(2, 2)) > 240)

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("result", 0))
        // The expected line shows that a result of 0 without a msg extra is still logged as "msg:
        // print failed".
        assertEquals(listOf("msg: print failed"), log("torna print "))
    }

    @Test
    fun printWithoutAllFilesAccessOpensTheSettingsSavesNothingAndStillPrints() {
        val activity = launchWithAllFilesAccess(granted = false)
        activity.findViewById<View>(R.id.btn_print).performClick()
        // Idling the main looper runs posted work, so the toast is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Need permission to manage all files", ShadowToast.getTextOfLatestToast())

        val started = started(activity)
        val settings = started.single { it.action == Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION }
        assertEquals("package:com.selmetix.posapi", settings.dataString)
        assertTrue(started.any { it.component == pos("PrintApiActivity") })
        // Without all-files access the test expects no PrintImages folder at all, although
        // printing was still started.
        assertFalse(File(folder.root, "PrintImages").exists())
    }

    @Test
    fun printOnBp210SavesTheImageThenStartsThePrintersActivity() {
        val activity = launchWithAllFilesAccess(granted = true)
        val intent = click(activity, R.id.btn_print_bp_210)
        assertEquals(pos("PrintersApiActivity"), intent.component)
        // Width 400 shows that the BP210 button saves the same composed image as the receipt
        // print.
        assertEquals(400, BitmapFactory.decodeFile(File(folder.root, "PrintImages/image.jpg").path).width)

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("msg", "printed"))
        assertEquals(listOf("msg: printed"), log("torna print "))
    }

    @Test
    fun mifareSerialAsksForTheSerialAndLogsIt() {
        val activity = launch()
        val intent = click(activity, R.id.btn_mifare_serial)
        assertEquals(pos("MifareApiActivity"), intent.component)
        assertEquals(mapOf("mode" to "serial"), extras(intent))

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("serial", "5A3C91E7"))
        assertTrue("serial number: 5A3C91E7" in log("torna mifare serial "))
    }

    @Test
    fun mifareReadShowsAnOkResultAndKeepsItOnAnyOther() {
        val activity = launch()
        val intent = click(activity, R.id.btn_mifare_read)
        assertEquals(pos("MifareApiActivity"), intent.component)
        // The sector and block must be sent as Ints and the key type as a Char, since extras keeps
        // value types.
        val sent = mapOf("mode" to "read", "sectorNumber" to 15, "blockNumber" to 3, "key" to "ffffffffffff", "keyType" to 'A')
        assertEquals(sent, extras(intent))

        val read = Intent().putExtra("data", "00112233445566778899AABBCCDDEEFF").putExtra("serial", "5A3C91E7")
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, read)
        val again = click(activity, R.id.btn_mifare_read)
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, Intent().putExtra("data", "other"))
        // The second, cancelled read with other data must not overwrite what the successful read
        // put in both text views.
        assertEquals("00112233445566778899AABBCCDDEEFF", activity.findViewById<TextView>(R.id.textView).text.toString())
        assertEquals("5A3C91E7", activity.findViewById<TextView>(R.id.textView2).text.toString())
    }

    @Test
    fun mifareWriteSendsTheBlockAndLogsTheSerial() {
        val activity = launch()
        val intent = click(activity, R.id.btn_mifare_write)
        assertEquals(pos("MifareApiActivity"), intent.component)
        val sent = mapOf(
            "mode" to "write", "sectorNumber" to 2, "blockNumber" to 0, "key" to "ffffffffffff", "keyType" to 'A',
            "data" to "00000000FFFFFFFF0000000033333333"
        )
        assertEquals(sent, extras(intent))

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("serial", "5A3C91E7"))
        assertTrue("serial number: 5A3C91E7" in log("torna mifare write "))
    }

    @Test
    fun locationLogsTheCountryOfTheReturnedPosition() {
        val activity = launch()
        val intent = click(activity, R.id.btn_location)
        assertEquals(pos("LocationApiActivity"), intent.component)
        assertEquals(mapOf("timeout" to 10), extras(intent))

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("lat", 35.6892).putExtra("lng", 51.3890))
        // Double.toString drops the trailing zero, so 51.3890 is logged as 51.389; the line has no
        // space after "lng:".
        assertEquals("lat: 35.6892 lng:51.389", log("torna location").single())
        // Without a shadowed Geocoder the test expects "Iran" under "torna address" and nothing
        // under "torna location ".
        assertTrue("Iran" in log("torna address"))
        assertTrue(log("torna location ").isEmpty())
    }

    @Implements(Geocoder::class)
    class GeocoderThatKnowsIran {
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int) = listOf(Address(Locale.US).apply { countryName = "Iran" })
    }

    @Test
    @Config(shadows = [GeocoderThatKnowsIran::class])
    fun locationLogsTheGeocodersCountryWhenItKnowsTheAddress() {
        val activity = launch()
        val intent = click(activity, R.id.btn_location)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("lat", 35.6892).putExtra("lng", 51.3890))
        // When the Geocoder returns an address, its country is expected under "torna location " in
        // the form "countryName : Iran".
        assertEquals(listOf("countryName : Iran"), log("torna location "))
    }
}

// The start: does the phone's part of a run and no more. It launches the app's MainActivity under
// Robolectric, gives the device external storage under target/ with all-files access granted, and
// performs the taps named in the system property "taps" ("id=text" types, "id" clicks). What the app
// starts in com.selmetix.pos runs on the stand-ins here and its result goes back to the app.
//   mvn -q test-compile exec:java -Dtaps="editTextNumberDecimal2=1200 btn_pay"
package com.selmetix.pos

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val storage = File("target/storage").absoluteFile.apply { mkdirs() }
        ShadowEnvironment.addExternalDir(storage.path)
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)

        val app = Robolectric.buildActivity(com.selmetix.posapi.MainActivity::class.java).setup().get()
        answer(app)
        for (tap in System.getProperty("taps", "").split(" ").filter { it.isNotBlank() }) {
            val id = tap.substringBefore("=")
            val view = app.findViewById<TextView>(app.resources.getIdentifier(id, "id", app.packageName))
                ?: throw IllegalArgumentException("no view with id $id")
            println("> $tap")
            if ("=" in tap) view.text = tap.substringAfter("=") else view.performClick()
            answer(app)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("textView: " + app.findViewById<TextView>(com.selmetix.posapi.R.id.textView).text)
        println("textView2: " + app.findViewById<TextView>(com.selmetix.posapi.R.id.textView2).text)
        println("last toast: " + ShadowToast.getTextOfLatestToast())
    }

    // Runs each activity that the app started in com.selmetix.pos and hands its result back.
    private fun answer(app: Activity) {
        while (true) {
            val started = shadowOf(app).nextStartedActivityForResult ?: return
            val component = started.intent.component
            if (component?.packageName != "com.selmetix.pos") {
                println("not run: ${started.intent}")
                continue
            }
            val terminal = Robolectric.buildActivity(Class.forName(component.className) as Class<out Activity>, started.intent).setup().get()
            shadowOf(app).receiveResult(started.intent, shadowOf(terminal).resultCode, shadowOf(terminal).resultIntent)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

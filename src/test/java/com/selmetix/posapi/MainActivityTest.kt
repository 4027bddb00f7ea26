package com.selmetix.posapi

import android.Manifest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val storage = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.MANAGE_EXTERNAL_STORAGE
    )

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun launchAsksForTheStoragePermissionsUntilAllAreGranted() {
        val request = shadowOf(launch()).lastRequestedPermission
        assertArrayEquals(storage, request.requestedPermissions)
        assertEquals(100, request.requestCode)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }
}

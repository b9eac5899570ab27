/*
 * Builds the launcher activity named by the package manager's launch intent, runs it to resumed
 * and idles the main looper. It then draws the decor view into an ARGB_8888 bitmap and saves that
 * as a PNG.
 */
package com.obsalio.chunghyeon.ble_carrier_header

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README: mvn -B test -Dtest=StartApp), not a test: Robolectric is the Android host.
 * It does the host's part only: a phone's BLE feature, the launcher activity from the manifest,
 * and a PNG of its window in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Set before the activity starts, so an activity that checks FEATURE_BLUETOOTH_LE at
        // startup, as ListBLEActivity does, keeps running.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Fails here if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val decor = activity.window.decorView
        // createBitmap throws if layout left the decor with zero width or height.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Relative to the working directory; writing fails if target/ does not exist.
        val png = File("target/${launcher.simpleName}.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${launcher.name}; its window: $png")
    }
}

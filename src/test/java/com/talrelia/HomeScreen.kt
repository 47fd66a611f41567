/*
 * Renders two widgets as a home screen would and asserts nothing, so their look and behavior can
 * be checked by hand. Data files from the directory in the files system property are first copied
 * into filesDir. An update is then broadcast and the looper idled so the provider draws. Each
 * widget is laid out at a fixed size and written as a PNG under target/, the scheduled alarms are
 * printed, and both tap targets of each widget are clicked, printing the activity each one starts
 * together with its extras.
 */
package com.talrelia

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Date

/**
 * The start: runs the app in Robolectric as a phone's home screen does. It is kept out of
 * `mvn test`; run it with `mvn test -Dtest=HomeScreen -Dfiles=DIR`, where DIR holds the app's
 * data files.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeScreen {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Without -Dfiles the app runs on an empty filesDir; listFiles returns null for a missing
        // directory, which skips copying, and overwrite replaces existing files.
        System.getProperty("files")?.let { dir ->
            File(dir).listFiles()?.forEach { it.copyTo(File(context.filesDir, it.name), overwrite = true) }
        }

        val manager = AppWidgetManager.getInstance(context)
        val ids = shadowOf(manager).createWidgets(ClockWidgetProvider::class.java, R.layout.hellowidget_layout, 2)
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(context, ClockWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        shadowOf(Looper.getMainLooper()).idle()

        // A 4x2 home-screen cell block.
        val density = context.resources.displayMetrics.density
        // 250 × 110 dp; the xxhdpi qualifier gives density 3, so the bitmap is 750 × 330 px.
        val width = (250 * density).toInt()
        val height = (110 * density).toInt()
        for (id in ids) {
            val view = shadowOf(manager).getViewFor(id)
            // EXACTLY fixes the widget at that size, as a launcher cell would; an unmeasured view
            // would be laid out and drawn at zero size.
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // NATIVE graphics mode makes this Canvas draw real pixels, so the PNG shows the actual
            // widget.
            view.draw(Canvas(bitmap))
            val out = File("target/widget-$id.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("widget $id drawn: $out")
        }

        val alarmManager = context.getSystemService(AlarmManager::class.java)
        for (alarm in shadowOf(alarmManager).scheduledAlarms) {
            println("alarm scheduled: ${Date(alarm.triggerAtMs)}, every ${alarm.intervalMs} ms")
        }

        for (id in ids) {
            for ((name, viewId) in listOf("button" to R.id.mybutton, "body" to R.id.widgetlayout)) {
                shadowOf(manager).getViewFor(id).findViewById<View>(viewId).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                val started = shadowOf(context).nextStartedActivity
                // IntArray's toString shows only an identity, so arrays go through
                // contentToString; when no activity started, started is null and the line prints
                // null.
                val extras = started?.extras?.keySet()?.joinToString { key ->
                    val value = started.extras!!.get(key)
                    "$key=" + if (value is IntArray) value.contentToString() else value
                }
                println("widget $id $name tapped: started ${started?.component?.className} with $extras")
            }
        }
    }
}

/*
 * Drives ClockWidgetProvider through Robolectric as a launcher would, then checks what each widget
 * draws and schedules. Each test writes java.util.Properties XML files into filesDir and loads
 * them through the talrelia companion. It then broadcasts an update, idles the main looper and
 * reads the views back from the shadow AppWidgetManager. Widget labels are reused until a refresh
 * is pending, so every reload sets that flag before updating. Ids tie the files together:
 * recentWidgetIds maps a widget id to an alarm id, and that alarm id also names the widget's
 * datecamera1_<id>.jpg picture.
 */
package com.talrelia

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class ClockWidgetProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    private val alarmManager = context.getSystemService(AlarmManager::class.java)
    /**
     * The tests expect the gravity of a bare LinearLayout whenever a widget shows no alarm.
     */
    private val defaultGravity = LinearLayout(context).gravity

    /** The provider's caches outlive a test: a refresh makes the next update rebuild them. */
    @Before
    fun refresh() = ClockWidgetProvider.setRefreshPending(true)

    /**
     * Keys go through toString, so Int alarm ids and widget ids become string keys; storeToXML
     * writes the XML format that talrelia's readFile loads with loadFromXML.
     */
    private fun writeData(name: String, vararg entries: Pair<Any, String>) {
        val props = Properties()
        for ((key, value) in entries) props.setProperty(key.toString(), value)
        File(context.filesDir, name).outputStream().use { props.storeToXML(it, null) }
    }

    /** Places widgets; the system's first update for them uses whatever data is loaded. */
    private fun placeWidgets(count: Int): IntArray =
        shadowOf(manager).createWidgets(ClockWidgetProvider::class.java, R.layout.hellowidget_layout, count)

    /**
     * Reads the data files anew through the app's own calls, as the first update of a process
     * does, then delivers an update that redraws every widget.
     */
    private fun reloadAndUpdate(ids: IntArray) {
        // loadAlarmStore must run first: it sets the alarm list, and sortAlarms dereferences that
        // list with !!, so sorting an unloaded store throws.
        talrelia.loadAlarmStore(context)
        talrelia.sortAlarms()
        talrelia.loadRecentWidgetIds(context)
        talrelia.loadWidgetIdFile(context, "alwaysRecentWidgetIds.xml")
        // cachedLabelIsRebuiltOnlyOnRefresh shows that labels are reused until this flag is set,
        // so setting it is what makes the freshly read data visible.
        ClockWidgetProvider.setRefreshPending(true)
        update(ids)
    }

    private fun update(ids: IntArray) {
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(context, ClockWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        // The broadcast is queued on the main looper; idling runs the update before any view or
        // alarm is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> viewOf(widgetId: Int, viewId: Int): T =
        shadowOf(manager).getViewFor(widgetId).findViewById<T>(viewId)!!

    private fun gravityOf(widgetId: Int) = viewOf<LinearLayout>(widgetId, R.id.widgetlayoutName).gravity

    private fun bitmapOf(widgetId: Int, viewId: Int) =
        (viewOf<ImageView>(widgetId, viewId).drawable as? BitmapDrawable)?.bitmap

    /**
     * Robolectric records the file path a bitmap was decoded from; the result is null when the
     * image is not a BitmapDrawable, so matching a path also proves a file picture is shown.
     */
    private fun pictureOf(widgetId: Int) = bitmapOf(widgetId, R.id.widgetlayoutbg)?.let { shadowOf(it).createdFromPath }

    /**
     * Resource id the background drawable came from, which tells drawables apart without comparing
     * pixels.
     */
    private fun resourceOf(widgetId: Int, viewId: Int) = shadowOf(viewOf<View>(widgetId, viewId).background).createdFromResId

    private fun backgroundColorOf(widgetId: Int) = (viewOf<View>(widgetId, R.id.widgetlayout).background as ColorDrawable).color

    @Test
    fun labelGravityFollowsTheShownAlarm() {
        val ids = placeWidgets(3)
        writeData("alarmStore.xml", 1 to "06:00 Gym", 2 to "07:30 Wake up")
        // ids[2] names alarm 99, which the store lacks, so shownAlarm returns null for that
        // widget.
        writeData("recentWidgetIds.xml", ids[0] to "1", ids[1] to "2", ids[2] to "99")
        reloadAndUpdate(ids)

        assertEquals(Gravity.CENTER, gravityOf(ids[0]))
        assertEquals(Gravity.CENTER_VERTICAL or Gravity.LEFT, gravityOf(ids[1]))
        // Alarm 99 is not in the store: the "no alarms" branch.
        assertEquals(defaultGravity, gravityOf(ids[2]))
        // Even with no alarm shown, both the label and the noalarm image must still hold bitmaps.
        assertNotNull(bitmapOf(ids[2], R.id.widgettextName))
        assertNotNull(bitmapOf(ids[2], R.id.noalarm))
    }

    @Test
    fun alwaysRecentWidgetShowsTheEarliestAlarm() {
        val ids = placeWidgets(1)
        // Insertion puts 08:00 first, but sortAlarms orders by text, so "05:45 Early" (id 3)
        // becomes first; the always-recent widget shows that alarm, hence datecamera1_3.jpg below.
        writeData("alarmStore.xml", 1 to "08:00 Later", 2 to "07:00 Middle", 3 to "05:45 Early")
        // Only the key matters: shownAlarm checks containsKey on alwaysRecentWidgetIds and never
        // reads the value.
        writeData("alwaysRecentWidgetIds.xml", ids[0] to "")
        for (alarmId in 1..3) File(context.filesDir, "datecamera1_$alarmId.jpg").writeText("jpg")
        reloadAndUpdate(ids)

        assertEquals(File(context.filesDir, "datecamera1_3.jpg").absolutePath, pictureOf(ids[0]))
    }

    @Test
    fun colorsAndButtonFollowTheBackground() {
        val ids = placeWidgets(1)
        // 192 + 192 + 193 = 577, just over 576: light.
        writeData("alarmStore.xml", "colors" to "255,192,192,193,255,0,0,0")
        reloadAndUpdate(ids)
        assertEquals(Color.argb(255, 192, 192, 193), backgroundColorOf(ids[0]))
        assertEquals(R.drawable.imgbtn_states, resourceOf(ids[0], R.id.mybutton))

        // 192 + 192 + 192 = 576 is not over 576, so the same gray now counts as dark and gets
        // imgbtn_states1; alpha 128 passes through into the color.
        writeData("alarmStore.xml", "colors" to "128,192,192,192,255,255,255,255")
        reloadAndUpdate(ids)
        assertEquals(Color.argb(128, 192, 192, 192), backgroundColorOf(ids[0]))
        assertEquals(R.drawable.imgbtn_states1, resourceOf(ids[0], R.id.mybutton))
    }

    @Test
    fun backgroundPictureFollowsTheSetting() {
        val ids = placeWidgets(1)
        // videoUrl is the key read into Settings.backgroundStyle; the value "1" is expected to
        // give the borderimg drawable.
        writeData("alarmStore.xml", "videoUrl" to "1", 5 to "09:00 Meeting")
        writeData("recentWidgetIds.xml", ids[0] to "5")
        reloadAndUpdate(ids)
        assertEquals(R.drawable.borderimg, resourceOf(ids[0], R.id.widgetlayoutbg))

        // With "photo", and no camera picture for alarm 5, the widget is expected to show
        // okbg1.png from filesDir.
        writeData("alarmStore.xml", "videoUrl" to "photo", 5 to "09:00 Meeting")
        val background = File(context.filesDir, "okbg1.png").apply { writeText("png") }
        reloadAndUpdate(ids)
        assertEquals(background.absolutePath, pictureOf(ids[0]))

        // A plain update, with no reload or refresh, must pick up the new datecamera1_5.jpg, which
        // then replaces okbg1.png.
        val camera = File(context.filesDir, "datecamera1_5.jpg").apply { writeText("jpg") }
        update(ids)
        assertEquals(camera.absolutePath, pictureOf(ids[0]))
    }

    @Test
    fun updateSchedulesOneDailyAlarmAtMidnight() {
        val ids = placeWidgets(2)
        update(ids)

        // Expected trigger: tomorrow at 00:00:01.000 local time; the check below allows the real
        // trigger to fall up to 999 ms later.
        val midnight = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 1)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val alarms = shadowOf(alarmManager).scheduledAlarms
        // Two widgets still yield exactly one alarm.
        assertEquals(1, alarms.size)
        val alarm = alarms[0]
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertTrue(alarm.triggerAtMs - midnight in 0 until 1000)
        // 24 × 3,600,000 ms = 86,400,000 ms, so the alarm repeats daily; its PendingIntent carries
        // every widget id, so one alarm updates them all.
        assertEquals(86_400_000L, alarm.intervalMs)
        assertArrayEquals(ids, shadowOf(alarm.operation).savedIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
    }

    @Test
    fun disablingTheLastWidgetCancelsTheAlarm() {
        update(placeWidgets(1))
        // The system sends ACTION_APPWIDGET_DISABLED when the provider's last widget is removed;
        // here it is sent directly.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
            .setClass(context, ClockWidgetProvider::class.java))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun tapsOpenTheApp() {
        val ids = placeWidgets(2)
        for ((viewId, isButton) in listOf(R.id.mybutton to true, R.id.widgetlayout to false)) {
            viewOf<View>(ids[1], viewId).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            val started = shadowOf(context).nextStartedActivity
            assertEquals(talrelia::class.java.name, started.component!!.className)
            assertEquals("ClickWidget", started.getStringExtra("Uniqid"))
            assertEquals(ids[1], started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
            assertArrayEquals(ids, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
            // The default is the opposite of the expected value, so a missing bButton extra fails
            // the check instead of passing by default.
            assertEquals(isButton, started.getBooleanExtra("bButton", !isButton))
        }
    }

    @Test
    fun freshInstallDrawsNoAlarmsInDefaultColors() {
        val ids = placeWidgets(1)
        // No files are written here, and readFile treats a missing file as empty, so the store has
        // no alarms and falls back to colors 160,0,0,0,255,255,255,255.
        reloadAndUpdate(ids)

        // The update consumed the refresh flag that reloadAndUpdate set.
        assertFalse(ClockWidgetProvider.getRefreshPending())
        assertEquals(defaultGravity, gravityOf(ids[0]))
        assertEquals(Color.argb(160, 0, 0, 0), backgroundColorOf(ids[0]))
        // A background sum of 0 + 0 + 0 = 0 is dark, so the dark-background button imgbtn_states1
        // is used.
        assertEquals(R.drawable.imgbtn_states1, resourceOf(ids[0], R.id.mybutton))
    }

    @Test
    fun cachedLabelIsRebuiltOnlyOnRefresh() {
        val ids = placeWidgets(1)
        reloadAndUpdate(ids)
        val first = bitmapOf(ids[0], R.id.widgettextName)

        update(ids)
        // Without a refresh, the same Bitmap object is reused, which is checked by identity.
        assertSame(first, bitmapOf(ids[0], R.id.widgettextName))

        ClockWidgetProvider.setRefreshPending(true)
        update(ids)
        assertNotSame(first, bitmapOf(ids[0], R.id.widgettextName))
    }
}

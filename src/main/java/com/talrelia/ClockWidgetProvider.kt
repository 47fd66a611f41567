/*
 * Draws home-screen widgets for this package by rendering their text into cached bitmaps and
 * pushing them through RemoteViews, and keeps a repeating alarm that fires an update broadcast
 * each day just after midnight. Broadcasts arrive in onReceive, which schedules or cancels that
 * alarm, opens the talrelia activity on a widget tap, and hands update broadcasts to the base
 * class, which calls onUpdate. onUpdate tracks the known widget ids, decides whether a full
 * refresh is needed, reloads talrelia data when it is, and then calls updateWidget for each id.
 * The companion holds process-wide state shared by every receiver instance: the refresh flag, the
 * re-entry guard, the id list, the alarm PendingIntent and the bitmap cache. widgetIds and
 * bitmapCache stay null until onUpdate creates them, so the helpers that dereference them must run
 * after it.
 */
package com.talrelia

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.RemoteViews
import java.io.File
import java.util.Calendar

class ClockWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Starts true so the first onUpdate in a process always clears the cache and loads the
         * talrelia data; any caught failure sets it again to force a full redo next time.
         */
        private var refreshPending = true
        private var lastUpdateTime: Long = 0
        /**
         * Re-entry guard for onUpdate; it is reset on both the normal and the failed exit paths.
         */
        private var updating = false
        private var widgetIds: ArrayList<Int>? = null
        private var alarmIntent: PendingIntent? = null

        fun getRefreshPending(): Boolean = refreshPending
        fun setRefreshPending(v: Boolean) { refreshPending = v }

        /**
         * Yields 0 when the package has no drawable by that name, and that 0 is passed straight to
         * setBackgroundResource.
         */
        private fun findBorderDrawable(context: Context): Int =
            context.resources.getIdentifier("borderimg", "drawable", context.packageName)

        /**
         * The intent carries the ids known at scheduling time, so later alarms deliver that same
         * id array in the extras.
         */
        private fun scheduleDailyAlarm(context: Context) {
            val intent = Intent(context, ClockWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }

            val cal = Calendar.getInstance()
            val y = cal.get(Calendar.YEAR)
            val m = cal.get(Calendar.MONTH)
            var d = cal.get(Calendar.DAY_OF_MONTH)
            // Seconds since local midnight decide whether today's 00:00:01 has already passed; at
            // 14:30:00 this is 52200, so the first alarm goes to tomorrow at 00:00:01.
            val secOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 +
                          cal.get(Calendar.MINUTE) * 60 +
                          cal.get(Calendar.SECOND)
            // The day is simply incremented, and the default lenient Calendar rolls the 32nd of a
            // month into the next month.
            if (secOfDay >= 1) cal.set(y, m, ++d, 0, 0, 1)
            else cal.set(y, m, d, 0, 0, 1)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per process, which
            // is what cancelAlarm relies on when it looks the intent up again.
            alarmIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP, cal.timeInMillis,
                AlarmManager.INTERVAL_DAY, alarmIntent
            )
        }

        /**
         * One slot per render key, not per widget, since updateWidget derives two keys from each
         * widget id.
         */
        private var bitmapCache: ArrayList<BitmapSlot>? = null

        /**
         * Replaces any slot with the same key; the loop breaks right after removeAt because the
         * indices shift, and at most one match is expected.
         */
        private fun putBitmapSlot(slot: BitmapSlot) {
            val cache = bitmapCache!!
            for (i in cache.indices) {
                if (cache[i].widgetId == slot.widgetId) {
                    cache[i].bitmap = null
                    cache.removeAt(i)
                    break
                }
            }
            cache.add(slot)
        }

        /**
         * Draws text into a reused per-key bitmap, rebuilding the bitmap, canvas and paint only
         * when the key is new or a refresh is pending. Any exception is printed, sets
         * refreshPending, and returns whatever bitmap the slot already had, which can be null.
         */
        private fun renderTextBitmap(
            context: Context, text: String, size: Float,
            color: Int, widgetId: Int, layoutMode: Int
        ): Bitmap? {
            var slot: BitmapSlot? = null
            try {
                // A zero size draws an empty text at 1dp
                val displayText = if (size == 0f) "" else text
                val dpSize = if (size == 0f) 1f else size
                val displayMetrics = context.resources.displayMetrics

                val config = context.resources.configuration
                // Dimensions are normalized so dimWidth is the portrait width; in landscape the
                // two sides are swapped and the bitmap size does not change with rotation.
                val (dimWidth, dimHeight) = when (config.orientation) {
                    Configuration.ORIENTATION_PORTRAIT ->
                        displayMetrics.widthPixels to displayMetrics.heightPixels
                    Configuration.ORIENTATION_LANDSCAPE ->
                        displayMetrics.heightPixels to displayMetrics.widthPixels
                    else ->
                        displayMetrics.widthPixels to displayMetrics.heightPixels
                }

                for (i in 0 until bitmapCache!!.size) {
                    if (bitmapCache!![i].widgetId == widgetId) {
                        slot = bitmapCache!![i]
                        break
                    }
                }

                if (slot == null || getRefreshPending()) {
                    slot = BitmapSlot()
                    val s = slot
                    s.widgetId = widgetId
                    // Mode 1 is a wide, short strip; on a 1080×2340 portrait screen it gives
                    // 972×193, while every other mode gives 540×1170.
                    if (layoutMode == 1) {
                        s.width = (dimWidth * 0.9f).toInt()
                        s.height = (dimHeight * 0.25f * 0.33f).toInt()
                    } else {
                        s.width = (dimWidth * 0.5f).toInt()
                        s.height = (dimHeight * 0.5f).toInt()
                    }
                    // ARGB_4444 keeps an alpha channel so the cleared areas stay transparent over
                    // the widget background.
                    s.bitmap = Bitmap.createBitmap(
                        s.width, s.height, Bitmap.Config.ARGB_4444
                    )
                    s.canvas = Canvas(s.bitmap!!)
                    val p = TextPaint()
                    s.paint = p

                    // The getFontStyle() value picks the typeface. Values of 4 and above load
                    // okfont1.ttf from filesDir, and a load failure lands in the catch below.
                    s.typeface = when (talrelia.getSettings().getFontStyle()) {
                        0 -> Typeface.DEFAULT
                        1 -> Typeface.DEFAULT_BOLD
                        2 -> Typeface.SERIF
                        3 -> Typeface.createFromAsset(context.assets, "fonts/BebasNeue.otf")
                        else -> Typeface.createFromFile(File(context.filesDir.toString(), "okfont1.ttf"))
                    }

                    p.apply {
                        isAntiAlias = true
                        isSubpixelText = true
                        typeface = s.typeface
                        style = Paint.Style.FILL
                        this.color = color
                        // The dp size is converted to pixels and truncated, so 14dp at density
                        // 2.75 gives 38.5 and then 38px.
                        textSize = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, dpSize, context.resources.displayMetrics
                        ).toInt().toFloat()
                        textAlign = Paint.Align.CENTER
                    }

                    // New slots enter the cache only here, after the paint is fully set up.
                    putBitmapSlot(s)
                }

                val s = slot
                // These early returns only guard the nullable fields, which every slot built above
                // has set.
                val canvas = s.canvas ?: return null
                val paint = s.paint ?: return null

                // Clear previous content
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                // The text starts a tenth of the bitmap height down; in the 540×1170 case that is
                // 117px.
                val yOffset = (s.height / 10).toFloat()
                var xOffset: Float
                // In mode 3, text longer than five characters is drawn left-aligned at 1% of the
                // width (5px for 540) instead of centered at half the width (270px).
                if (displayText.length > 5 && layoutMode == 3) {
                    paint.textAlign = Paint.Align.LEFT
                    xOffset = (s.width * 0.01).toInt().toFloat()
                } else {
                    paint.textAlign = Paint.Align.CENTER
                    xOffset = (s.width * 0.5).toInt().toFloat()
                }

                // StaticLayout wraps the text at the bitmap width, so long labels break into
                // several lines inside the same bitmap.
                val layout = StaticLayout(
                    displayText, paint, s.width,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
                )
                // save and restore keep the translation from carrying over to the next draw on
                // this reused canvas.
                canvas.save()
                canvas.translate(xOffset, yOffset)
                layout.draw(canvas)
                canvas.restore()

                return s.bitmap
            } catch (e: Exception) {
                e.printStackTrace()
                refreshPending = true
            }
            return slot?.bitmap
        }
    }

    /**
     * Mutable holder for one cached render; the canvas draws into the bitmap and the paint keeps
     * the typeface, color and size chosen when the slot was built.
     */
    class BitmapSlot {
        var widgetId: Int = 0
        var bitmap: Bitmap? = null
        var canvas: Canvas? = null
        var paint: TextPaint? = null
        var width: Int = 0
        var height: Int = 0
        var typeface: Typeface? = null
    }

    /**
     * Returns true only when the id is new, which onUpdate treats as a reason to refresh.
     */
    private fun addWidgetId(id: Int): Boolean {
        if (containsWidgetId(id)) return false
        widgetIds!!.add(id)
        return true
    }

    /**
     * Dropping each bitmap reference and then the list lets the next renders build fresh slots
     * with current settings.
     */
    private fun clearBitmapCache() {
        val cache = bitmapCache!!
        for (slot in cache) {
            slot.bitmap = null
        }
        cache.clear()
    }

    private fun containsWidgetId(id: Int): Boolean {
        for (existingId in widgetIds!!) {
            if (existingId == id) return true
        }
        return false
    }

    private fun removeWidgetId(id: Int): Boolean {
        val list = widgetIds!!
        for (i in list.indices) {
            if (list[i] == id) {
                list.removeAt(i)
                return true
            }
        }
        return false
    }

    /**
     * Ids no longer reported by AppWidgetManager are collected first and removed afterwards,
     * because removing while iterating widgetIds would throw a ConcurrentModificationException.
     */
    private fun removeStaleWidgetIds(validIds: IntArray): Boolean {
        val removeList = ArrayList<Int>()
        for (existingId in widgetIds!!) {
            var found = false
            for (validId in validIds) {
                if (existingId == validId) {
                    found = true
                    break
                }
            }
            if (!found) {
                removeList.add(existingId)
            }
        }
        var hadRemoval = false
        for (id in removeList) {
            if (removeWidgetId(id)) {
                hadRemoval = true
            }
        }
        return hadRemoval
    }

    /**
     * The widget id is embedded in the action so intents for different widgets differ under
     * Intent.filterEquals even though the request code is only the view id; onReceive parses it
     * back out.
     */
    private fun createButtonIntent(context: Context, viewId: Int, widgetId: Int, allIds: IntArray, isClock: Boolean): PendingIntent {
        val intent = Intent(context, ClockWidgetProvider::class.java).apply {
            action = "okopenthedoor$widgetId"
            putExtra("viewId", viewId)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allIds)
            putExtra("bButton", isClock)
        }
        return PendingIntent.getBroadcast(
            context, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    override
    fun onDeleted(context: Context, appWidgetIds: IntArray) {}

    override
    fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches update and disabled broadcasts to onUpdate and onDisabled, so
        // the branches below add to that handling rather than replace it.
        super.onReceive(context, intent)
        val action = intent.action

        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // Every update broadcast, including the daily alarm itself, reschedules the alarm for
            // the next 00:00:01.
            scheduleDailyAlarm(context)
        } else if (action == AppWidgetManager.ACTION_APPWIDGET_DISABLED) {
            cancelAlarm(context)
        } else if (action!!.startsWith("okopenthedoor")) {
            refreshPending = true
            // 13 is the length of the prefix, so an action of okopenthedoor42 yields widget 42; a
            // non-numeric tail throws NumberFormatException.
            val appWidgetId = action.substring(13).toInt()
            val openApp = Intent().apply {
                setClass(context, talrelia::class.java)
                // NEW_TASK is needed to start an activity from a receiver context, and SINGLE_TOP
                // with CLEAR_TOP reuse an existing instance instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("Uniqid", "ClickWidget")
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intent.extras!!.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS))
                putExtra("bButton", intent.extras!!.getBoolean("bButton"))
            }
            context.startActivity(openApp)
        }
    }

    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // alarmIntent is only set in this process by scheduleDailyAlarm. In a new process the
        // scheduled alarm's PendingIntent is looked up by the same request code and intent.
        if (alarmIntent == null) alarmIntent = PendingIntent.getBroadcast(context, 0,
            Intent(context, ClockWidgetProvider::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE),
            PendingIntent.FLAG_NO_CREATE)
        // Both the PendingIntent and the alarm are cancelled, so a later lookup with
        // FLAG_NO_CREATE will not find it.
        if (alarmIntent != null) {
            alarmIntent!!.cancel()
            alarmManager.cancel(alarmIntent)
        }
    }

    override
    fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        if (updating) return

        updating = true

        val now = System.currentTimeMillis()
        // More than a minute since the last forced refresh forces another one, so the cache and
        // data are rebuilt at most about once a minute unless ids change or an error occurs.
        if ((now - lastUpdateTime) > DateUtils.MINUTE_IN_MILLIS) {
            lastUpdateTime = now
            refreshPending = true
        }

        // Resetting the list on refresh makes every reported id count as new below, which keeps
        // refreshPending true.
        if (widgetIds == null || refreshPending) widgetIds = ArrayList()
        if (bitmapCache == null || refreshPending) bitmapCache = ArrayList()

        val thisWidget = ComponentName(context, ClockWidgetProvider::class.java)
        val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

        // Any removed or added id also forces a refresh, so layout changes get fresh bitmaps.
        if (removeStaleWidgetIds(allWidgetIds)) refreshPending = true
        for (id in allWidgetIds) {
            if (addWidgetId(id)) refreshPending = true
        }

        if (refreshPending) {
            try {
                // Data loads are skipped when talrelia already reports them loaded; a failure
                // leaves the widgets untouched and releases the guard so a later update can retry.
                clearBitmapCache()
                if (!talrelia.isAlarmStoreLoaded()) {
                    talrelia.loadAlarmStore(context)
                    talrelia.sortAlarms()
                }
                if (!talrelia.hasRecentWidgetIds()) {
                    talrelia.loadRecentWidgetIds(context)
                }
                if (!talrelia.hasAlwaysRecentWidgetIds()) {
                    talrelia.loadWidgetIdFile(context, "alwaysRecentWidgetIds.xml")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                refreshPending = true
                updating = false
                return
            }
        }

        // Cleared before the redraw, so a widget that fails below leaves it set for the next update.
        refreshPending = false
        // Each widget is drawn with the full id array so its click intents carry every id.
        for (appWidgetId in allWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, allWidgetIds)
        }

        updating = false
    }

    /**
     * Looks the string up by name at runtime; a missing name gives 0 and therefore an empty
     * result.
     */
    private fun getStringResource(context: Context, name: String): String {
        val resId = context.resources.getIdentifier(name, "string", context.packageName)
        return if (resId > 0) context.resources.getString(resId) else ""
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, allIds: IntArray) {
        try {
            val labelText: String? = talrelia.getWidgetLabel(context, appWidgetId)
            val colors = talrelia.AlarmStore.instance
            // Color indices 4–7 give the text ARGB and 0–3 the widget background ARGB, both read
            // from the shared AlarmStore.
            val textColor = Color.argb(colors.getColors()[4], colors.getColors()[5], colors.getColors()[6], colors.getColors()[7])

            val rv = RemoteViews(context.packageName, R.layout.hellowidget_layout)

            if (labelText == null) {
                // Keys are widget id × 100 plus an offset, so widget 7 caches its name image under
                // 701 and its no-alarm image under 703.
                rv.setImageViewBitmap(R.id.widgettextName,
                    renderTextBitmap(context, getStringResource(context, ""), talrelia.getSettings().textSizeDp, textColor, appWidgetId * 100 + 1, 3))
                rv.setImageViewBitmap(R.id.noalarm,
                    renderTextBitmap(context, getStringResource(context, "Noalarms"), talrelia.getSettings().textSizeDp, textColor, appWidgetId * 100 + 3, 2))
            } else {
                rv.setImageViewBitmap(R.id.widgettextName,
                    renderTextBitmap(context, labelText, talrelia.getSettings().textSizeDp, textColor, appWidgetId * 100 + 1, 3))
                rv.setImageViewBitmap(R.id.noalarm,
                    renderTextBitmap(context, "", talrelia.getSettings().textSizeDp, textColor, appWidgetId * 100 + 3, 2))
                // Labels under ten characters are centered; longer ones align left to match the
                // left-aligned drawing in renderTextBitmap.
                if (labelText.length < 10) {
                    rv.setInt(R.id.widgetlayoutName, "setGravity", Gravity.CENTER)
                } else {
                    rv.setInt(R.id.widgetlayoutName, "setGravity", Gravity.CENTER_VERTICAL or Gravity.LEFT)
                }
            }

            // Every earlier background is cleared first, because the chosen style below may set
            // nothing.
            rv.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.TRANSPARENT)
            rv.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
            rv.setImageViewBitmap(R.id.widgetlayoutbg, null)

            val backgroundStyle = talrelia.getSettings().backgroundStyle
            when (backgroundStyle) {
                "1" -> {
                    rv.setInt(R.id.widgetlayoutbg, "setBackgroundResource", findBorderDrawable(context))
                }
                "" -> {}
                else -> {
                    // Any style other than "1" or an empty value loads okbg1.png from filesDir
                    // when that file exists.
                    val backgroundFile = File(context.filesDir.toString(), "okbg1.png")
                    if (backgroundFile.exists()) {
                        rv.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeFile(backgroundFile.absolutePath))
                    }
                }
            }

            val dateCameraId = talrelia.getDateCameraId(context, appWidgetId)
            val datecameraLogo = File(context.filesDir.toString(), "datecamera1_${dateCameraId}.jpg")
            // Set after the style background, so an existing per-widget image replaces okbg1.png
            // in the same view.
            if (datecameraLogo.exists()) {
                rv.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeFile(datecameraLogo.absolutePath))
            }

            rv.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(
                colors.getColors()[0], colors.getColors()[1], colors.getColors()[2], colors.getColors()[3]))

            // Sums the red, green and blue bytes (maximum 765); above 576, for example 200+200+200
            // = 600, the background counts as light and the first button drawable is used.
            val backgroundLightness = colors.getColors()[1] + colors.getColors()[2] + colors.getColors()[3]
            if (backgroundLightness > 576) {
                rv.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
            } else {
                rv.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)
            }

            rv.setOnClickPendingIntent(R.id.widgetlayout, createButtonIntent(context, R.id.widgetlayout, appWidgetId, allIds, false))
            rv.setOnClickPendingIntent(R.id.mybutton, createButtonIntent(context, R.id.mybutton, appWidgetId, allIds, true))

            appWidgetManager.updateAppWidget(appWidgetId, rv)
        } catch (e: Exception) {
            e.printStackTrace()
            // Only this widget is skipped; setting the flag forces a full refresh on the next
            // update.
            refreshPending = true
        }
    }
}

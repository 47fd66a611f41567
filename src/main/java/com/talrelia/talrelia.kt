package com.talrelia

import android.app.Activity
import android.content.Context
import java.io.File
import java.util.Properties

/**
 * The app itself: the activity that a tap on the widget opens. Its companion holds the data that
 * the widget shows, read from java.util.Properties XML files in filesDir. A missing file reads as
 * empty.
 */
class talrelia : Activity() {

    /**
     * alarmStore.xml: the widget's colors, background A,R,G,B then text A,R,G,B, and the alarms,
     * alarm id to "HH:mm name".
     */
    class AlarmStore {
        private var colors = parseColors(DEFAULT_COLORS)
        var alarms: ArrayList<Pair<Int, String>>? = null

        fun getColors(): IntArray = colors

        fun load(props: Properties) {
            colors = parseColors(props.getProperty("colors", DEFAULT_COLORS))
            alarms = props.stringPropertyNames().filter { it !in SETTING_KEYS }
                .mapTo(ArrayList()) { it.trim().toInt() to props.getProperty(it) }
        }

        companion object {
            private const val DEFAULT_COLORS = "160,0,0,0,255,255,255,255"
            private fun parseColors(text: String) = text.split(",").map { it.trim().toInt() }.toIntArray()
            val instance = AlarmStore()
        }
    }

    /**
     * fontStyle picks the font, textSizeDp is the text size and backgroundStyle the background.
     * alarmStore.xml keeps them under the keys sound, timeoutSeconds and videoUrl.
     */
    class Settings(private val fontStyle: Int, val textSizeDp: Float, val backgroundStyle: String) {
        fun getFontStyle(): Int = fontStyle
    }

    companion object {
        private val SETTING_KEYS = setOf("colors", "sound", "timeoutSeconds", "videoUrl")
        private const val RECENT = "recentWidgetIds.xml"
        private const val ALWAYS_RECENT = "alwaysRecentWidgetIds.xml"

        private var settings = Settings(0, 20f, "")
        private val widgetIdFiles = HashMap<String, Properties>()

        fun getSettings(): Settings = settings

        private fun readFile(context: Context, name: String): Properties {
            val props = Properties()
            val file = File(context.filesDir, name)
            if (file.exists()) file.inputStream().use { props.loadFromXML(it) }
            return props
        }

        fun loadAlarmStore(context: Context) {
            val props = readFile(context, "alarmStore.xml")
            AlarmStore.instance.load(props)
            settings = Settings(
                props.getProperty("sound", "0").trim().toInt(),
                props.getProperty("timeoutSeconds", "20").trim().toFloat(),
                props.getProperty("videoUrl", "")
            )
        }

        fun isAlarmStoreLoaded(): Boolean = AlarmStore.instance.alarms != null

        /** Orders the alarms by their text, that is by time of day. */
        fun sortAlarms() {
            AlarmStore.instance.alarms!!.sortBy { it.second }
        }

        /** Reads a file of widget ids, keyed by widget id. */
        fun loadWidgetIdFile(context: Context, name: String) {
            widgetIdFiles[name] = readFile(context, name)
        }

        fun loadRecentWidgetIds(context: Context) = loadWidgetIdFile(context, RECENT)

        fun hasRecentWidgetIds(): Boolean = RECENT in widgetIdFiles

        fun hasAlwaysRecentWidgetIds(): Boolean = ALWAYS_RECENT in widgetIdFiles

        /**
         * The alarm that a widget shows: the first alarm of the store when the widget is always
         * recent, else the one that recentWidgetIds names, if the store holds it.
         */
        private fun shownAlarm(widgetId: Int): Pair<Int, String>? {
            val alarms = AlarmStore.instance.alarms ?: return null
            val key = widgetId.toString()
            if (widgetIdFiles[ALWAYS_RECENT]?.containsKey(key) == true) return alarms.firstOrNull()
            val alarmId = widgetIdFiles[RECENT]?.getProperty(key)?.trim()?.toIntOrNull() ?: return null
            return alarms.firstOrNull { it.first == alarmId }
        }

        fun getWidgetLabel(context: Context, appWidgetId: Int): String? = shownAlarm(appWidgetId)?.second

        /** The id of the alarm that the widget shows, whose picture is datecamera1_<id>.jpg; -1 for none. */
        fun getDateCameraId(context: Context, appWidgetId: Int): Int = shownAlarm(appWidgetId)?.first ?: -1
    }
}

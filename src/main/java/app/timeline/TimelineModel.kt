/*
 * Builds a calendar index of a camera's events and recordings in the camera's time zone. Each
 * update replaces the item lists, rebuilds timestamp-keyed trees, and records a DayItem for every
 * day an item touches. It then may rebuild a continuous list of days and a list of months, running
 * from the last listed item's timestamp up to today. The no-argument constructor starts empty with
 * the default zone until updateFrom copies another model's lists.
 */
package app.timeline

import app.library.timeline.model.DayItem
import app.library.timeline.model.RecordingItem
import app.library.timeline.util.CalendarUtils
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

class TimelineModel {

    /**
     * Both lists are copy-on-write, so a reader can iterate one while an update clears and refills
     * it.
     */
    val recordingList: MutableList<RecordingItem> = CopyOnWriteArrayList()
    val eventList: MutableList<EventItem> = CopyOnWriteArrayList()
    val totalDayList = mutableListOf<Date>()
    val monthList = mutableListOf<Date>()
    /**
     * Items sharing a timestamp keep only the last one in the tree, while the list keeps them all.
     */
    val eventTree = TreeMap<Long, EventItem>()
    val recordingTree = TreeMap<Long, RecordingItem>()

    /**
     * Keyed by the day-start millis from startOfDay, so repeated days collapse into one DayItem.
     */
    private val dayMap = HashMap<Long, DayItem>()
    private var timeZone: String = "Europe/Amsterdam"

    val days: List<DayItem>
        get() = dayMap.values.toList()

    constructor(eventItems: List<EventItem>, recordingItems: List<RecordingItem>, cameraTimeZone: String) {
        this.timeZone = cameraTimeZone
        updateEvents(eventItems)
        updateRecordings(recordingItems)
    }

    constructor()

    private fun addDay(dayMs: Long) {
        if (!dayMap.containsKey(dayMs)) {
            val dayItem = DayItem(Date(dayMs), timeZone)
            dayMap[dayMs] = dayItem
        }
    }

    private fun startOfDay(timestamp: Long): Long {
        val dayCal = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        return CalendarUtils.setTime(dayCal, timestamp).timeInMillis
    }

    private fun endOfDay(timestamp: Long): Calendar {
        val dayCal = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        val calendar = CalendarUtils.setTime(dayCal, timestamp)
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar
    }

    private fun updateEvents(eventItems: List<EventItem>) {
        this.eventList.clear()
        this.eventList += eventItems
        eventTree.clear()
        this.eventList.forEach {
            eventTree[it.timestamp] = it
        }

        for (event in this.eventList) {
            val time = startOfDay(event.timestamp)
            addDay(time)
        }
        if (this.eventList.isNotEmpty()) {
            // Only the last event's timestamp is used, so the range start depends on the order of
            // the incoming list.
            fillTotalDays(this.eventList.last().timestamp)
        }
    }

    private fun updateRecordings(timelineItems: List<RecordingItem>) {
        this.recordingList.clear()
        this.recordingList += timelineItems
        recordingTree.clear()
        this.recordingList.forEach {
            recordingTree[it.startTime] = it
        }

        for (rec in this.recordingList) {
            val start = startOfDay(rec.startTime)
            addDay(start)
            val end = startOfDay(rec.endTime)
            // add every day the recording spans, up to (not including) its last day
            var i = 0L
            // Example: if end is start plus three days, the loop adds start+1d and start+2d, then
            // stops because start+3d is not less than end, and addDay(end) adds the last day.
            while (start + (MILLIS_IN_DAY * (i + 1)) < end) {
                i++
                addDay(start + (MILLIS_IN_DAY * i))
            }
            // When start and end fall on the same day, addDay skips the duplicate key.
            addDay(end)
        }
        if (this.recordingList.isNotEmpty()) {
            fillTotalDays(this.recordingList.last().startTime)
        }
    }

    private fun fillTotalDays(timestamp: Long) {
        // The range is rebuilt when it is empty or its first day is after the timestamp, so it
        // starts at the earliest of the events and recordings.
        if (totalDayList.isEmpty() || totalDayList.first().time > timestamp) {
            totalDayList.clear()
            val calendar = CalendarUtils.setTime(Calendar.getInstance(TimeZone.getTimeZone(timeZone)), timestamp)
            // The range ends at the last millisecond of today in the camera zone, so today is
            // included.
            val endOfDay = endOfDay(System.currentTimeMillis())
            while (calendar.timeInMillis <= endOfDay.timeInMillis) {
                totalDayList.add(calendar.time)
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            totalDayList.sort()

            fillMonths(timestamp)
        }
    }

    private fun fillMonths(earliestDayMs: Long) {
        // Cleared first so that repeated rebuilds never append duplicate months.
        monthList.clear()
        if (totalDayList.isEmpty()) {
            return
        }
        val endYearTimeCal = CalendarUtils.setTime(Calendar.getInstance(TimeZone.getTimeZone(timeZone)), System.currentTimeMillis())
            .apply {
                set(Calendar.DAY_OF_MONTH, 28)
            }

        val startYearCal = CalendarUtils.setTime(Calendar.getInstance(TimeZone.getTimeZone(timeZone)), earliestDayMs)
            .apply {
                set(Calendar.DAY_OF_MONTH, 1)
            }
        // Example: earliest 15 March and today 10 June gives a start of 1 March and an end of 28
        // June, so March through June are added, because 1 June is before 28 June.
        while (startYearCal.before(endYearTimeCal)) {
            monthList.add(startYearCal.time)
            startYearCal.add(Calendar.MONTH, 1)
        }
        monthList.sort()
    }

    /**
     * Only the lists are copied, and this model's timeZone is kept.
     */
    fun updateFrom(model: TimelineModel) {
        updateEvents(model.eventList)
        updateRecordings(model.recordingList)
    }

    companion object {
        /**
         * A fixed 24-hour step, not a calendar-day add.
         */
        private const val MILLIS_IN_DAY = 24L * 60L * 60L * 1000L
    }
}

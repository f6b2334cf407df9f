package com.norlenex.nubo.timeline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.library.timeline.model.DayItem;
import app.library.timeline.model.RecordingItem;
import app.timeline.EventItem;
import app.timeline.TimelineModel;

public class TimelineModelTest {

    /** No daylight saving time, and days that start apart from UTC's. */
    private static final ZoneId ZONE = ZoneId.of("Asia/Kolkata");

    @Test
    public void itemsGoIntoTheCameraZonesDaysAndMonthsFromTheEarliestThroughToday() {
        LocalDate today = LocalDate.now(ZONE);
        // 00:30 in the camera's zone is still the day before in UTC
        EventItem oldEvent = new EventItem(at(today.minusDays(40), 0, 30), "vmdDetected");
        EventItem newEvent = new EventItem(at(today.minusDays(2), 12, 0), "audioDetected");
        // from 22:00 on one day to 01:00 two days later: three days
        RecordingItem recording = new RecordingItem(at(today.minusDays(10), 22, 0), at(today.minusDays(8), 1, 0));

        TimelineModel model = new TimelineModel(Arrays.asList(newEvent, oldEvent),
                Collections.singletonList(recording), ZONE.getId());

        assertEquals(new TreeSet<>(Arrays.asList(day(today.minusDays(40)), day(today.minusDays(10)),
                day(today.minusDays(9)), day(today.minusDays(8)), day(today.minusDays(2)))), days(model));
        // the range starts at the earliest item, an event here, though recordings are added last
        assertEquals(41, model.getTotalDayList().size());
        assertEquals(day(today.minusDays(40)), model.getTotalDayList().get(0).getTime());
        assertEquals(day(today), model.getTotalDayList().get(40).getTime());
        List<Long> months = new ArrayList<>();
        for (LocalDate month = today.minusDays(40).withDayOfMonth(1); !month.isAfter(today); month = month.plusMonths(1)) {
            months.add(day(month));
        }
        assertEquals(months, times(model.getMonthList()));

        // an update keeps the days it had and stretches the range back to an earlier recording
        RecordingItem older = new RecordingItem(at(today.minusDays(50), 9, 0), at(today.minusDays(50), 10, 0));
        model.updateFrom(new TimelineModel(Collections.singletonList(newEvent), Collections.singletonList(older), ZONE.getId()));
        assertEquals(6, days(model).size());
        assertEquals(day(today.minusDays(50)), model.getTotalDayList().get(0).getTime());
    }

    private static long at(LocalDate date, int hour, int minute) {
        return date.atTime(LocalTime.of(hour, minute)).atZone(ZONE).toInstant().toEpochMilli();
    }

    private static long day(LocalDate date) {
        return date.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    private static Set<Long> days(TimelineModel model) {
        Set<Long> days = new TreeSet<>();
        for (DayItem day : model.getDays()) {
            days.add(day.getDate().getTime());
        }
        return days;
    }

    private static List<Long> times(List<Date> dates) {
        List<Long> times = new ArrayList<>();
        for (Date date : dates) {
            times.add(date.getTime());
        }
        return times;
    }
}

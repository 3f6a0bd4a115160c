package rm.com.android.sdk.ads.mraid;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import java.time.OffsetDateTime;
import java.util.Map;

/**
 * Opens the system's new-event screen filled from an MRAID createCalendarEvent command.
 */
class CalendarEventCreator {

    /**
     * Throws when the start is missing or unreadable; the end is optional.
     */
    static void create(Context context, Map<String, String> params) throws Exception {
        // The start is required.
        String start = params.get("start");
        if (start == null) {
            throw new Exception("Attempted to create a calendar event without a start");
        }

        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseTime(start));
        // The end is optional: without it the calendar screen picks its own end.
        if (params.get("end") != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseTime(params.get("end")));
        }
        // A missing summary, description or location goes in as a null extra.
        intent.putExtra(CalendarContract.Events.TITLE, params.get("summary"));
        intent.putExtra(CalendarContract.Events.DESCRIPTION, params.get("description"));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, params.get("location"));

        context.startActivity(intent);
    }

    /**
     * Reads milliseconds since the epoch or an ISO 8601 date with an offset.
     */
    private static long parseTime(String value) {
        try {
            // A plain number is read as epoch milliseconds, so "0" is the epoch itself. Any other
            // text must carry an offset such as +02:00. A parse failure propagates out of create.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        }
    }
}

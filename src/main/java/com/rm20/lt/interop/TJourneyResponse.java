/*
 * Holds a journey planner reply: journeys, a title, errors, a type code and lists of candidate
 * points keyed by string. Each TJourney has depart and arrive times, minute durations, legs, a
 * polyline and modes. It formats its durations as short text and fills a TextView with a one-line
 * summary. Legs carry steps and route options between two stop points.
 */
package com.rm20.lt.interop;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.rm20.lt.AppUtils;
import com.rm20.lt.Constants;
import com.rm20.lt.Markers;
import com.rm20.lt.controls.RotatedSpan;
import com.rm20.lt.database.entities.DBPoint;

import java.util.List;
import java.util.Map;

public class TJourneyResponse {

    public static class TJourney {

        public long arrive;
        public long depart;
        public int duration;
        public int walkingDuration;
        public String[] naptanIds;

        public TJourneyFare fare;

        public TJourneyLeg[] legs;
        public LatLng[] polyline;
        public TJourneyMode[] modes;

        /**
         * Duration is in minutes: 0 or less gives "-", 45 gives "45 mins", 120 gives "2 hours",
         * and 125 gives "2 hr 5m".
         */
        public String getDuration() {
            if (duration<1) return "-";
            if (duration==1) return "1 min";
            if (duration<60) return duration+" mins";

            int mins = duration%60;
            int hours = duration/60;

            if (mins==0) return  hours==1?"1 hour":( hours+" hours" );
            return hours+" hr "+mins+"m";
        }

        /**
         * Follows the same rules as getDuration, applied to walkingDuration.
         */
        public String getWalkingDuration() {
            if (walkingDuration < 1) return "-";
            if (walkingDuration == 1) return "1 min";
            if (walkingDuration < 60) return walkingDuration + " mins";

            int mins = walkingDuration % 60;
            int hours = walkingDuration / 60;

            if (mins == 0) return hours == 1 ? "1 hour" : (hours + " hours");
            return hours + " hr " + mins + "m";
        }

        /**
         * Builds one spannable line in this order: departure time, arrival time, total duration,
         * walking duration, then the fare when present. Each of the first four is led by a
         * private-use character and a space and wrapped in a RotatedSpan given 65 dp for times and
         * 85 dp for durations. Setting it as SPANNABLE keeps the spans.
         */
        public void populateSummary(TextView textView) {
            SpannableStringBuilder str = new SpannableStringBuilder();
            AppUtils.appendSpans(str, "\ue019\u2002" + AppUtils.formatMillis(depart, Constants.TIME_SHORT_FORMAT), new RotatedSpan(Markers.dpToPx(65)));
            AppUtils.appendSpans(str, "\ue01b\u2002" + AppUtils.formatMillis(arrive, Constants.TIME_SHORT_FORMAT), new RotatedSpan(Markers.dpToPx(65)));
            AppUtils.appendSpans(str, "\ue012\u2002" + getDuration(),new RotatedSpan(Markers.dpToPx(85)));
            AppUtils.appendSpans(str, "\ue050\u2002" +getWalkingDuration(),new RotatedSpan(Markers.dpToPx(85)));
            // String.format uses the default locale, so 2.4 shows as £2.40, or with a comma in
            // comma-decimal locales.
            if (fare != null) AppUtils.appendSpans(str,"£" + String.format("%.2f", (fare.fare)));
            textView.setText(str, TextView.BufferType.SPANNABLE);
        }

        public class TJourneyFare
        {
            public double fare;
        }
    }

    public class TJourneyMode {
        public String id;
        public String[] options;
    }

    public List<TJourney> journeys;

    public String title;
    public List<String> errors;

    public int type;
    public Map<String, List<DBPoint>> disambiguation;

    public static class TJourneyLeg {
        public String mode;
        public int duration;
        public String summary;
        public String detailed;
        public long departAt;
        public long arriveAt;

        public TStopPoint origin;
        public TStopPoint destination;

        public TJourneyStep[] steps;
        public TJourneyOption[] options;
    }

    public static class TJourneyStep {
        public int type;
        public int distance;
        public String instruction;
        public String instructionHeading;
        public String turn;
        public String direction;
        public String streetName;
        public LatLng coordinate;
    }

    public static class TJourneyOption {
        public String id;
        public String name;
        public String[] towards;
    }

    public static class TJourneyRoute {
        public String id;
        public String[] towards;
    }

    /**
     * An inner non-static class that adds a platform and coordinate to PointBase's stop fields.
     */
    public class TStopPoint extends PointBase {
        public String platform;
        public LatLng coordinate;
    }
}

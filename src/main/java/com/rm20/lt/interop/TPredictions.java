/*
 * Models arrival predictions: Base holds the due time, sequence, here and cancelled flags and
 * platform details, and Stop and Vehicle extend it. getTTSString turns a millisecond gap into text
 * in one of three formats, and getTTS feeds it the gap between the due time and now.
 */
package com.rm20.lt.interop;

import com.rm20.lt.AppUtils;
import com.rm20.lt.Constants;
import com.rm20.lt.database.entities.DBPoint;

public class TPredictions {

    public static class Base {
        /**
         * -1 marks no due time; getTTS then gets a large negative gap and returns an empty string.
         */
        public long due = -1;
        public int sequence = -1;
        public boolean isHere;
        public boolean cancelled;
        public String platform;
        public String platformActual;
        public String exitSide;

        public CharSequence getDue(int format)
        {
            // FORMAT_LONG shows the short date-and-time form, and every other format shows the
            // long time form.
            return AppUtils.formatMillis(due, format==FORMAT_LONG?Constants.DATE_TIME_SHORT_FORMAT:Constants.TIME_LONG_FORMAT);
        }

        public String getTTS(int format) {
            // here takes priority over cancelled, and a cancelled entry gives an empty string.
            if (isHere) return "here";
            if (cancelled) return "";
            return getTTSString(due - System.currentTimeMillis(), format);
        }
    }

    public static final int FORMAT_SHORT = 0;
    public static final int FORMAT_LONG = 1;
    public static final int FORMAT_COUNTDOWN = 2;

    private static final float MSECONDS_IN_MINUTE = 60000f;
    public static String getTTSString(long diff, int format)
    {
        // Rounds to the nearest minute, so 89 s gives 1, and up to 30 s overdue still rounds to 0
        // and reads "due".
        int mins = Math.round((diff)/MSECONDS_IN_MINUTE);

        if (mins<0) return "";
        if (mins<1) return "due";
        if (mins==1) return format==FORMAT_LONG?"1 min":(format==FORMAT_COUNTDOWN?"1min":"1m");
        if (mins<60) return mins+(format==FORMAT_LONG?" mins":(format==FORMAT_COUNTDOWN?"min":"m"));
        int _mins = mins%60;
        int _hours = mins/60;
        if (_mins==0)
            return  _hours==1?(format==FORMAT_LONG?"1 hour":(format==FORMAT_COUNTDOWN?"1hr":"1h")):
                    (_hours+(format==FORMAT_LONG?" hours":(format==FORMAT_COUNTDOWN?"hr":"h")));
        // With FORMAT_LONG, 90 minutes gives "1 hr 30m", and the other formats give
        // "1h30m".
        return (format==FORMAT_LONG?_hours+" hr "+_mins:_hours+"h"+_mins)+"m";
    }

    public class Stop extends Base {
        public String stop;
        public String stopId;
        public String lines;

        public DBPoint point;
    }

    public static class Vehicle extends Base {
        public String lineId;
        public String line;

        public String trackingId;
        public String vehicleId;
        public String type;

        public String towards;
        public String direction;
        public String destinationId;
        public String destination;

        public String location;

        public boolean highlighted;
    }
}

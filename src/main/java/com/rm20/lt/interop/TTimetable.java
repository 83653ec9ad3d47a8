/*
 * Plain data holder for one line's timetable in one direction: each route names a destination and
 * lists schedule periods with first and last times.
 */
package com.rm20.lt.interop;

import java.util.List;

public class TTimetable {
    public String lineId;
    public String direction;
    public String lineName;
    public String originId;
    public String origin;
    public List<TTimetableRoute> routes;

    public class TTimetableSchedule {
        public String period;
        public String firstTime;
        public String lastTime;
    }

    public class TTimetableRoute {
        public List<TTimetableSchedule> schedules;
        public String destination;
    }
}

/*
 * Holds one status notice: its reference, message, validity window, publication time, severity
 * level and the names of the services it affects.
 */
package com.rm20.lt.interop;

import java.util.Calendar;
import java.util.List;

public class LTStatus {

    public String reference;
    public String message;
    public Calendar validFrom;
    public Calendar validTo;
    public Calendar published;
    public int severityLevel;
    public List<String> affectedServices;

}

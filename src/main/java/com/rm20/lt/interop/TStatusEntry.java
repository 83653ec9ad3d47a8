/*
 * Plain data holder for one status: type 0 marks a line status. Children of the same class can
 * nest under statuses.
 */
package com.rm20.lt.interop;

import java.util.ArrayList;

public class TStatusEntry {
    public int type;
    public String id;
    public String mode;
    public String lineName;
    public String status;
    public String appearance;

    public int severity;
    public String description;
    public ArrayList<TStatusEntry> statuses;
    public Long validFrom;
    public Long validTo;
    public String additionalInformation;
}

/*
 * Holds the places a lookup returned and the name of its provider.
 */
package com.rm20.lt.interop;

import com.rm20.lt.database.entities.DBPointTransientPlace;

import java.util.List;

public class TLookupResult {
    public List<DBPointTransientPlace> results;
    public String provider;
}

/*
 * Holds a search term paired with a linked id and a numeric link type.
 */
package com.rm20.lt.database.entities;

public class DBIndex {
    public int id;
    public String term;

    public String linkId;

    public int linkType;
}

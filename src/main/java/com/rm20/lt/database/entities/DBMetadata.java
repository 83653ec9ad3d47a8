/*
 * A plain key and value string pair with no behaviour.
 */
package com.rm20.lt.database.entities;

public class DBMetadata {
    public String key;

    public String value;
}

/*
 * A DBPoint subtype that adds no fields or behaviour of its own.
 */
package com.rm20.lt.database.entities;

public class DBExtraPoint  extends DBPoint {
}

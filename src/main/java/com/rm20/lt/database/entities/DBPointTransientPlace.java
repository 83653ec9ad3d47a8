/*
 * A DBPoint preset as a transient GPLACE point.
 */
package com.rm20.lt.database.entities;

public class DBPointTransientPlace extends DBPoint {
    public DBPointTransientPlace(){
        isTransient = true;
        type = DBPointType.GPLACE;
    }
}

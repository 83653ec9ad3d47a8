/*
 * Room database root whose getMetadata delegates to its PlaceDao's findMetadata.
 */
package com.rm20.lt.database;

import androidx.room.RoomDatabase;

public abstract class TDatabase extends RoomDatabase {

    public abstract PlaceDao getPlaceDao();

    public String getMetadata(String key) {
        return getPlaceDao().findMetadata(key);
    }
}

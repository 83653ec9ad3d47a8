/*
 * Holds a route's ids, name, sort key and mode, and resolves its line lazily through LineStore,
 * caching both the line and the full name derived from it. Favourite status is read from app
 * preferences on every call, so sortComparator orders by the current favourites.
 */
package com.rm20.lt.database.entities;

import android.text.TextUtils;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.LineStore;

import java.util.Comparator;

public class DBRoute {
    public String gid;
    public String id = "";
    public String name;
    public int sort;
    public String mode = "";
    private String fullName;
    private DBLine line;

    // Favourites first, then by sort order
    public static final Comparator<DBRoute> sortComparator = (lhs, rhs) -> {
        // Boolean.compare ranks false before true; negating it puts favourites first.
        int ret = (Boolean.compare(lhs.isFavourite(), rhs.isFavourite())) * -1;
        if (ret != 0)
            return ret;
        return AppUtils.compareNullable(lhs.sort, rhs.sort);
    };

    public boolean isFavourite() {
        return LTApp.preferences.isRouteFavourite(gid);
    }

    /**
     * An empty or null cache is recomputed; without a line the plain name is used.
     */
    public String getFullName() {
        if (!TextUtils.isEmpty(fullName))
            return fullName;

        if (getLine() != null)
            fullName = getLine().fullName();
        else
            fullName = name;

        return fullName;

    }

    public DBLine getLine() {
        // If findLine returns null, the lookup is repeated on each call.
        if (line == null)
            line = LineStore.findLine(id, mode, name);
        return line;
    }
}

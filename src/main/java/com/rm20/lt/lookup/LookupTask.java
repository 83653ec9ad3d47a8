/*
 * Base for place searches: lookup appends matches to the caller's list and, in both subclasses,
 * returns how many came back. resolve completes a chosen point, and timeout defaults to 600.
 */
package com.rm20.lt.lookup;

import android.content.Context;
import android.view.View;

import com.rm20.lt.database.entities.DBPoint;

import java.util.List;

public abstract class LookupTask {

    public int timeout = 600;

    public LookupTask(Context context) {

    }

    public abstract int lookup(String term, List<DBPoint> locations);
    public abstract DBPoint resolve(DBPoint location);
    public abstract void updateView(View view);

}

/*
 * Lists every point of the five station types in stationTypes, each with its distance from the
 * supplied location. The title and icon are fixed when the view is created.
 */
package com.rm20.lt.fragments.points;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;

import java.util.List;

public class StationsFragment extends PointListFragment {

    /**
     * Numeric type codes passed together to findPointsByTypes, so one query returns every kind of
     * station at once.
     */
    private final static int[] stationTypes = new int[]{
        DBPointType.TUBESTATION.getNumVal(),
        DBPointType.OVERGROUNDSTATION.getNumVal(),
        DBPointType.DLRSTATION.getNumVal(),
        DBPointType.TFLRAILSTATION.getNumVal(),
        DBPointType.NATIONALRAILSTATION.getNumVal(),
    };

    @Override
    protected List<DBPoint> queryPoints(PlaceDao dao, Location place){
        List<DBPoint> l = dao.findPointsByTypes(stationTypes);
        l = DBPoint.loadDistances(l, place);
        return l;
    }

    @Override
    public boolean usesGps() { return false; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("Stations");
        setIconChar('\ue057');
    }

}

/** Stand-in for the host app's location library: the cities a point lies in. */
package ctrip.android.location;

import java.util.ArrayList;

public class CTCtripCity {
    public ArrayList<CityEntity> CityEntities = new ArrayList<>();

    public static class CityEntity {
        public String CityID;
        public String CityName;
    }
}

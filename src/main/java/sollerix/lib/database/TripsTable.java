/*
 * Describes the trips table, with start and stop times, two endpoints given as latitude, longitude
 * and altitude, and speed, altitude, distance and time figures. It pairs its own create statement
 * with version number 30.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class TripsTable extends TableSchema {

    /**
     * The constructor is package-private, so only classes in sollerix.lib.database can create this
     * schema.
     */
    TripsTable() {
        super( "trips" );
        super.addStatement( 30, getCreateStatement() );
    }

    @Override
    public String getCreateStatement() {
        // Most columns are NUMBER, but speed_avg and alt_max are declared TEXT.
        String sql = super.getTablePrefix() +
            "name TEXT, " + 			// 1
            "time_start NUMBER, " + 	// 2
            "time_stop NUMBER, " +  	// 3
            "point_a_lat NUMBER, " + 	// 4
            "point_a_lng NUMBER, " + 	// 5
            "point_a_alt NUMBER, " + 	// 6
            "point_b_lat NUMBER, " + 	// 7
            "point_b_lng NUMBER, " + 	// 8
            "point_b_alt NUMBER, " + 	// 9
            "speed_max NUMBER, " + 		// 10
            "speed_min NUMBER, " + 		// 11
            "speed_avg TEXT, " +        // 12
            "alt_max TEXT, " +          // 13
            "alt_min NUMBER, " +        // 14
            "alt_asc NUMBER, " +        // 15
            "alt_desc NUMBER, " +       // 16
            "dist_2d NUMBER, " +        // 17
            "dist_3d NUMBER, " +        // 18
            "time_run NUMBER, " +       // 19
            "time_still NUMBER );";     // 20

        return sql;
    }

}

/*
 * Describes the trackpoints table, with rows keyed by track_id and numeric columns for
 * coordinates, altitude, bearing, speed, time and accuracy, plus statements tagged with versions
 * 19, 22, 23 and 25. Those statements add the p_a to p_g and lqt_1 to lqt_3 columns and drop a
 * trackpoints_temp table. The create statement already includes all ten added columns.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class TrackPointsTable extends TableSchema {

    public TrackPointsTable() {
        super("trackpoints");
        super.addStatement(19, "alter table trackpoints add column p_a NUMBER");
        // Each added column is filled with 0 only where it is NULL, so running the update again
        // leaves values already written untouched.
        super.addStatement(19, "update trackpoints set p_a = 0 where p_a IS NULL");
        super.addStatement(19, "alter table trackpoints add column p_b NUMBER");
        super.addStatement(19, "update trackpoints set p_b = 0 where p_b IS NULL");
        super.addStatement(19, "alter table trackpoints add column p_c NUMBER");
        super.addStatement(19, "update trackpoints set p_c = 0 where p_c IS NULL");
        super.addStatement(19, "alter table trackpoints add column p_d NUMBER");
        super.addStatement(19, "update trackpoints set p_d = 0 where p_d IS NULL");
        super.addStatement(19, "alter table trackpoints add column p_e NUMBER");
        super.addStatement(19, "update trackpoints set p_e = 0 where p_e IS NULL");
        super.addStatement(19, "alter table trackpoints add column p_f NUMBER");
        super.addStatement(19, "update trackpoints set p_f = 0 where p_f IS NULL");
        // Version 22 adds only p_g and fills it the same way, only where it is NULL.
        super.addStatement(22, "alter table trackpoints add column p_g NUMBER");
        super.addStatement(22, "update trackpoints set p_g = 0 where p_g IS NULL");
        // IF EXISTS keeps this statement from failing when no trackpoints_temp table is present.
        super.addStatement(23, "drop table if exists trackpoints_temp");
        super.addStatement(25, "alter table trackpoints add column lqt_1 NUMBER");
        super.addStatement(25, "update trackpoints set lqt_1 = 0 where lqt_1 IS NULL");
        super.addStatement(25, "alter table trackpoints add column lqt_2 NUMBER");
        super.addStatement(25, "update trackpoints set lqt_2 = 0 where lqt_2 IS NULL");
        super.addStatement(25, "alter table trackpoints add column lqt_3 NUMBER");
        super.addStatement(25, "update trackpoints set lqt_3 = 0 where lqt_3 IS NULL");
    }

    @Override
    public String getCreateStatement() {
        // Unlike the other schemas here, this one passes the table name to createTablePrefix
        // instead of calling getTablePrefix. The trailing numbers count the 19 columns in order.
        String sql = createTablePrefix("trackpoints") +
            "track_id NUMBER, " + 		// 1
            "lat NUMBER, " + 			// 2
            "lon NUMBER, " + 			// 3
            "alt NUMBER, " + 			// 4
            "bearing NUMBER, " + 		// 5
            "speed NUMBER, " + 			// 6
            "time NUMBER, " + 			// 7
            "accuracy NUMBER, " + 		// 8
            "pdop NUMBER, " + 			// 9
            "p_a NUMBER, " + 			// 10
            "p_b NUMBER, " + 			// 11
            "p_c NUMBER, " + 			// 12
            "p_d NUMBER, " + 			// 13
            "p_e NUMBER, " + 			// 14
            "p_f NUMBER, " + 			// 15
            "p_g NUMBER, " + 			// 16
            "lqt_1 NUMBER, " + 			// 17
            "lqt_2 NUMBER, " + 			// 18
            "lqt_3 NUMBER );"; 			// 19

        return sql;
    }

}

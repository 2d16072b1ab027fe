/*
 * Describes the tracks table, with numeric columns such as distance, speed and altitude bounds,
 * plus statements tagged with versions 8, 18, 20 and 24. Each of these adds one numeric column and
 * sets it to 0 where it is NULL.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class TracksTable extends TableSchema {

    public TracksTable() {
        super( "tracks" );
        // The four added columns appear as columns 24 to 27 of the create statement, so a freshly
        // created table already holds them. The NULL-only updates give 0 to rows that existed
        // before a column was added.
        super.addStatement( 8, "alter table tracks add column favorite NUMBER" );
        super.addStatement( 8, "update tracks set favorite = 0 where favorite IS NULL" );
        super.addStatement( 18, "alter table tracks add column color_style NUMBER" );
        super.addStatement( 18, "update tracks set color_style = 0 where color_style IS NULL" );
        super.addStatement( 20, "alter table tracks add column project_id NUMBER" );
        super.addStatement( 20, "update tracks set project_id = 0 where project_id IS NULL" );
        super.addStatement( 24, "alter table tracks add column track_type NUMBER" );
        super.addStatement( 24, "update tracks set track_type = 0 where track_type IS NULL" );
    }

    @Override
    public String getCreateStatement() {
        // The create statement lists 27 columns after the prefix. track_type_dif at position 7 is
        // a separate column from track_type at position 27.
        String sql = super.getTablePrefix() +
            "name TEXT, " + 			// 1
            "time NUMBER, " + 			// 2
            "duration NUMBER, " + 		// 3
            "adventure NUMBER, " + 		// 4
            "act_type NUMBER, " + 		// 5
            "adv_type NUMBER, " + 		// 6
            "track_type_dif NUMBER, " + // 7
            "points_count NUMBER, " +   // 8
            "route NUMBER, " +          // 9
            "speed NUMBER, " +          // 10
            "speed_max NUMBER, " +      // 11
            "speed_min NUMBER, " +      // 12
            "distance NUMBER, " +       // 13
            "distance3d NUMBER, " +     // 14
            "alt_max NUMBER, " +        // 15
            "alt_min NUMBER, " +        // 16
            "alt_asc NUMBER, " +        // 17
            "alt_desc NUMBER, " +       // 18
            "color NUMBER, " +          // 19
            "width NUMBER, " +  // 20
            "visible NUMBER, " +    // 21
            "checked NUMBER, " +    // 22
            "closed NUMBER, " +     // 23
            "favorite NUMBER, " +   // 24
            "color_style NUMBER, " +// 25
            "project_id NUMBER, " + // 26
            "track_type NUMBER );"; // 27

        return sql;
    }

}

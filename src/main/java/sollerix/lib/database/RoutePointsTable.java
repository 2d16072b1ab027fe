/*
 * Schema for the routepoints table, created under tag 10. Each row is one point (lat, lng, alt,
 * speed, direction_id) linked to a route through route_id.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class RoutePointsTable extends TableSchema {
    public RoutePointsTable() {
        super("routepoints");
        // Tag 10 matches the tag RoutesTable uses, so both tables appear at the same step.
        super.addStatement(10, this.getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        final StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("route_id NUMBER, ")
                .append("lat NUMBER, ")
                .append("lng NUMBER, ")
                .append("alt NUMBER, ")
                .append("speed NUMBER, ")
                .append("direction_id NUMBER );")
                ;
        return sqlBuilder.toString();
    }
}

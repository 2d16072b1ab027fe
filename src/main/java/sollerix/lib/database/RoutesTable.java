/*
 * Schema for the routes table, created under tag 10. Each row holds route metadata, start and end
 * coordinates, display settings, and the route's bounding box.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class RoutesTable extends TableSchema {
    public RoutesTable() {
        super("routes");
        // Only the create step is registered, so every column here has existed since tag 10.
        super.addStatement(10, this.getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        // from_/to_ coordinates store the route's endpoints. max_/min_ lat and lng store its
        // bounding box, the extreme latitude and longitude values of its points.
        final StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("name TEXT, ")
                .append("time NUMBER, ")
                .append("duration NUMBER, ")
                .append("length NUMBER, ")
                .append("route_type NUMBER, ")
                .append("from_lat NUMBER, ")
                .append("from_lng NUMBER, ")
                .append("to_lat NUMBER, ")
                .append("to_lng NUMBER, ")
                .append("color NUMBER, ")
                .append("ele_limit NUMBER, ")
                .append("avoid_tolls NUMBER, ")
                .append("width NUMBER, ")
                .append("visible NUMBER, ")
                .append("checked NUMBER, ")
                .append("favorite NUMBER, ")
                .append("max_lat NUMBER, ")
                .append("min_lat NUMBER, ")
                .append("max_lng NUMBER, ")
                .append("min_lng NUMBER );")
                ;
        return sqlBuilder.toString();
    }
}

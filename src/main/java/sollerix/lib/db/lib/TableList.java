/*
 * Ordered list of table schemas that a database creates and upgrades in this order.
 */
package sollerix.lib.db.lib;

import java.util.ArrayList;

public class TableList extends ArrayList<TableSchema>
{
}

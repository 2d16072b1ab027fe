/*
 * Ordered list of SQL statements, each tagged with the schema version that introduces it.
 */
package sollerix.lib.db.lib;

import java.util.ArrayList;

public class StatementList extends ArrayList<VersionedStatement>
{
}

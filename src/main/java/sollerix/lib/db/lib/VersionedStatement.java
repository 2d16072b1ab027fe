/*
 * Pairs one SQL statement with the schema version that introduces it, so upgrades can filter
 * statements by version.
 */
package sollerix.lib.db.lib;

public class VersionedStatement
{
    private int version = 0;
    private String sql = "";

    public VersionedStatement(int version, String sql)
    {
        this.version = version;
        this.sql = sql;
    }

    public int getVersion()
    {
        return version;
    }

    public String getSql()
    {
        return sql;
    }
}

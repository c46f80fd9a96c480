/*
 * Pairs a database name with an SQL string; OfflineDatabase reads both to pick the database and
 * run the statement.
 */
package com.evrovio.common.data;

public class DatabaseQuery {

    String databaseName;
    String sql;

    public DatabaseQuery(String databaseName, String sql) {
        this.databaseName = databaseName;
        this.sql = sql;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getSql() {
        return sql;
    }

}

/*
 * Runs MySqlAdapter's static JDBC helpers against an in-memory H2 database. It covers execSQL and
 * query on a caller-supplied connection, queryVersion, and how each one answers SQL errors and a
 * null connection. The try-with-resources closes the connection, which drops the in-memory
 * database, before the null-connection checks run.
 */
package com.tencent.qnet.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySqlAdapterTest {

    @Test
    public void queriesAndStatementsRunOnTheCallersConnection() throws Exception {
        // Loading the H2 driver directly skips the DriverManager lookup.
        try (Connection conn = org.h2.Driver.load().connect("jdbc:h2:mem:qnet", new Properties())) {
            assertTrue(MySqlAdapter.execSQL(conn, "CREATE TABLE version (ver VARCHAR(8), name VARCHAR(16))"));
            assertTrue(MySqlAdapter.execSQL(conn, "INSERT INTO version VALUES ('3', 'qnet')"));

            List rows = MySqlAdapter.query(conn, "SELECT ver, name FROM version");
            assertEquals(1, rows.size());
            // Each row map is keyed by the column labels H2 reports, upper-cased because the
            // identifiers were not quoted.
            assertEquals("3", ((Map) rows.get(0)).get("VER"));
            assertEquals("qnet", ((Map) rows.get(0)).get("NAME"));

            // the version column's name is hidden: findColumn fails and queryVersion answers 0
            assertEquals(0, MySqlAdapter.queryVersion(conn, "SELECT ver FROM version"));

            // errors: a bad statement is refused, a bad query gives no rows
            assertFalse(MySqlAdapter.execSQL(conn, "INSERT INTO nowhere VALUES (1)"));
            // On failure query answers null, not an empty list.
            assertNull(MySqlAdapter.query(conn, "SELECT * FROM nowhere"));
        }
        // no connection: nothing runs; openConnection's driver name is hidden, so it gives none
        assertNull(MySqlAdapter.query(null, "SELECT 1"));
        assertEquals(0, MySqlAdapter.queryVersion(null, "SELECT 1"));
        assertFalse(MySqlAdapter.execSQL(null, "SELECT 1"));
        assertNull(MySqlAdapter.openConnection("127.0.0.1", "3306", "qnet"));
    }
}

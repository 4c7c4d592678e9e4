/*
 * Static helpers wrap JDBC for a caller that opens a Connection with openConnection, passes it to
 * query, queryVersion or execSQL, and finally releases it with CloseConnection. The class keeps no
 * connection of its own, so the caller owns each one and must close it. Each statement method
 * first re-encodes the SQL text through a byte round trip. It then creates its own Statement and
 * closes that Statement, and any ResultSet, in a finally block, so only the connection outlives a
 * call. SQL errors are logged or printed and turned into a null, 0 or false return rather than
 * thrown.
 */
package com.tencent.qnet.common;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库访问类
 */
public class MySqlAdapter {
    /**
     * 打开数据库连接
     *
     * @param host    数据库主机
     * @param port    db端口
     * @param db_name db名称
     * @return 连接, 失败时为null
     */
    public static Connection openConnection(String host, String port, String db_name) {
        // Stays null if the driver class cannot be loaded or the connection attempt fails, so
        // callers must check for null before using the result.
        Connection connection = null;
        try {
            // 动态装载JDBC驱动程序
            Class.forName(
                    decodeString("")
                            .intern());
            // The format string takes host, port and db_name in that order to build the URL that
            // DriverManager connects to.
            connection = DriverManager
                    .getConnection(String.format(
                            decodeString("")
                                    .intern(),
                            host, port, db_name));
        } catch (ClassNotFoundException e) {
            // A driver class that cannot be found is logged and swallowed, and the method falls
            // through to return null.
            Log.e(GlobalSettings.LOG_TAG,  decodeString("")
                    .intern() + e.getMessage());
        } catch (SQLException e) {
            // A failed connection attempt is logged the same way and also leaves the result null.
            Log.e(GlobalSettings.LOG_TAG,  decodeString("")
                    .intern() + e.getMessage());
        }
        return connection;
    }

    /**
     * 关闭数据库连接
     *
     * @param con 连接
     */
    public static void CloseConnection(Connection con) {
        // A null connection is ignored, so this can be called directly on whatever openConnection
        // returned; errors while closing are dropped.
        if (con != null) {
            try {
                con.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * 执行sql语句
     *
     * @param conn MySql connection
     * @param sql  sql语句
     */
    public static List query(Connection conn, String sql) {

        // A null connection, which openConnection returns on failure, yields null instead of a
        // list.
        if (conn == null) {
            return null;
        }

        // 转换字符串编码
        try {
            // The SQL is turned into bytes with one charset and read back with another; if either
            // charset name is rejected, the original text is used unchanged.
            sql = new String(
                    sql.getBytes(
                            decodeString("")
                                    .intern()),
                    decodeString("")
                            .intern());
        } catch (Exception ignored) {
        }
        // Stays null when the query throws, so null means no connection or a failed query, while
        // an empty list means no rows.
        List result = null;
        ResultSet rs = null;
        Statement st = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql); // 执行查询语句
            ResultSetMetaData rd = rs.getMetaData();
            int colNum = rd.getColumnCount();
            if (rs != null) {
                result = new ArrayList();
                // Each row becomes a HashMap keyed by column name, using JDBC's 1-based column
                // indexes. For columns id and name, a row becomes {id=1, name=a}. If two columns
                // share a name, only the later column's value is kept.
                while (rs.next()) {
                    Map m = new HashMap();
                    for (int i = 1; i <= colNum; i++) {
                        m.put(rd.
                                getColumnName(i), rs.
                                getObject(i));
                    }
                    result.add(m);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The ResultSet is closed before its Statement, and close errors are ignored so the
            // collected list is still returned.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
            }
        }
        return result;
    }

    /**
     * Reads one integer from a named column of the first row of the query's result. It returns 0
     * when there is no connection, no row or an SQL error.
     */
    public static int queryVersion(Connection conn, String sql) {

        if (conn == null) {
            return 0;
        }

        // 转换字符串编码
        try {
            sql = new String(
                    sql.getBytes(
                            decodeString("")
                                    .intern()),
                    decodeString("")
                            .intern());
        } catch (Exception ignored) {
        }
        int result = 0;
        ResultSet rs = null;
        Statement st = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql); // 执行查询语句

            if (rs != null) {
                // first() moves to the first row and returns false on an empty result, which
                // leaves the result at 0.
                if (rs.first()) {
                    // The column is found by name and its text parsed as an int, so a stored "12"
                    // gives 12.
                    result = Integer.valueOf(rs.getString(rs.findColumn(
                            decodeString("")
                                    .intern())));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
            }
        }

        return result;
    }


    /**
     * Runs a statement whose result is not read. It returns true only when execute finishes
     * without an SQLException, and false when conn is null.
     */
    public static boolean execSQL(Connection conn, String sql) {

        if (conn == null) {
            return false;
        }

        // 转换字符串编码
        try {
            sql = new String(
                    sql.getBytes(
                            decodeString("")
                                    .intern()),
                    decodeString("")
                            .intern());
        } catch (Exception ignored) {
        }
        Statement st = null;
        boolean ret = false;
        try {
            st = conn.createStatement();
            if (st != null) {
                st.execute(sql);
                ret = true;
            }

        } catch (SQLException e) {
            // The error is logged, not thrown, so callers learn of failure only through the false
            // return value.
            Log.e(GlobalSettings.LOG_TAG,  decodeString("")
                    .intern() + e.getMessage());
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Builds a new string one char at a time. Positions 0, 1 and 2 of every group of four are
     * XORed with three fixed keys, and position 3 is bitwise complemented. Each result is cast to
     * char, so only its low 16 bits remain. The char at index 6 uses the third key because 6 % 4
     * is 2.
     */
    private static String decodeString(String encoded) {
        StringBuilder builder = new StringBuilder();
        // toCharArray copies the string on each call, once for the loop bound and once for each
        // character read.
        for (int i = 0; i < encoded.toCharArray().length; ++i) {
            switch (i % 4) {
                case 0:
                    builder.append(
                            (char) (encoded.toCharArray()[i] ^ 0x51b41));
                    break;
                case 1:
                    builder.append(
                            (char) (encoded.toCharArray()[i] ^ 0x59ee4b04));
                    break;
                case 2:
                    builder.append(
                            (char) (encoded.toCharArray()[i] ^ 0xe1d9026b));
                    break;
                default:
                    builder.append(
                            (char) (~encoded.toCharArray()[i]));
                    break;
            }
        }
        return builder.
                toString();

    }
}

// Stand-in for the host platform's database access: one in-memory H2 database a route, made from schema.sql.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DB {

    public static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route.name
                + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    }

    public static boolean execute(DBRoute route, String sql) {
        try (Connection connection = connect(route); Statement statement = connection.createStatement()) {
            return statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Opens a connection through DriverManager with the user and password passed as Properties. It
 * takes the port from the MIROZO_PORT environment variable, or 54321 when that is unset. Table
 * setup runs in auto-commit mode, and the two inserts run in one explicit transaction.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/*
 * Gets a connection by URL, creates a table, inserts two rows inside a manual
 * transaction, commits, reads them back and prints them.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String port = System.getenv("MIROZO_PORT") == null ? "54321" : System.getenv("MIROZO_PORT");
        Properties info = new Properties();
        info.setProperty("user", "mirozo");
        info.setProperty("password", "mirozo");
        Connection con = DriverManager.getConnection("jdbc:mirozo://localhost:" + port + "/test", info);

        Statement st = con.createStatement();
        st.execute("DROP TABLE IF EXISTS example_fruit");
        st.execute("CREATE TABLE example_fruit (id int PRIMARY KEY, name varchar(20))");

        // From here on, the two inserts become visible together only at commit(); the DROP and
        // CREATE above were already committed one by one.
        con.setAutoCommit(false);
        PreparedStatement ps = con.prepareStatement("INSERT INTO example_fruit VALUES (?, ?)");
        ps.setInt(1, 1);
        ps.setString(2, "apple");
        ps.executeUpdate();
        // The same prepared statement is reused: both parameters are bound again before the second
        // executeUpdate.
        ps.setInt(1, 2);
        ps.setString(2, "pear");
        ps.executeUpdate();
        con.commit();

        ResultSet rs = st.executeQuery("SELECT id, name FROM example_fruit ORDER BY id");
        while (rs.next())
            System.out.println(rs.getInt(1) + " " + rs.getString(2));
        rs.close();
        st.close();
        con.close();
    }
}

import com.pribedex.tal.qes.util.QESThreadLocalStorage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Connects through the QES driver with query banding on, runs a query and prints its rows.
 * Run as the README says; tal-qes-config.xml and log4j.properties beside it are read from the class path.
 */
public class QesExample {

	public static void main(String[] args) throws Exception {
		Class.forName("com.pribedex.tal.qes.ioc.jdbc.QESDriver");
		Properties props = new Properties();
		props.put("user", "dbuser");
		props.put("password", "dbpw");
		// The query band sent with each statement is built from the thread's user vars.
		QESThreadLocalStorage.setUserVars("app", "QesExample");

		try (Connection con = DriverManager.getConnection("qes:jdbc:teradata://localhost/DATABASE=demo,QB_ENABLED=true", props);
				PreparedStatement ps = con.prepareStatement("SELECT USER_NAME, EMAIL FROM CR_USER WHERE USER_NAME LIKE ? ORDER BY 1")) {
			ps.setString(1, "trm%");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				System.out.println(rs.getString(1) + " " + rs.getString(2));
			}
		}
	}
}

/*
 * Reads the histories table of an SQLite file into a map from one named column to another, or
 * returns null after showing an error dialog.
 */
package function;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class SQLite {

	public HashMap<String,String> Load(String col1, String col2, String file) {
		Connection conn = null;
		Statement st = null;
		HashMap<String,String> hlist = new HashMap<String,String>();
		try {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + file);
			st = conn.createStatement();

			ResultSet rs = st.executeQuery("select * from histories");
			while (rs.next()) {
				// When a key repeats across rows, the value from the last row read is kept.
				hlist.put(rs.getString(col1), rs.getString(col2));
			}
			return hlist;

		} catch(Exception dbex) {
			JOptionPane.showMessageDialog(null, "ankpixiv.sqliteを読み込めませんでした\n"+dbex, "エラー発生", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch(Exception dbex) {}
		}
		return null;
	}
}

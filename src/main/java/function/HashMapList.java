/*
 * Turns a map into rows of {key, value} in key iteration order.
 */
package function;

import frame.MainFrame;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HashMapList {

	Set<String> set;
	String[][] tag_path;

	public String[][] list(Map<String,String> map) {
		// The row count comes from MainFrame.splitmap, not from the passed map, so both must hold
		// the same entries.
		tag_path = new String[MainFrame.splitmap.size()][2];
		set = map.keySet();

		// オブジェクトを取り出す
		Iterator<String> interator = set.iterator();
		int i = 0;
		while (interator.hasNext()) {
			String key = interator.next();
			tag_path[i][0] = key;
			tag_path[i][1] = map.get(key);
			i++;
		}
		return tag_path;
	}
}

/*
 * Keeps a static two-way registry of category ids and names; max records the highest id so
 * getAllCategories can scan ids 0 to max.
 */
package at.evterel.baudeal.models;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class Category {

	private static HashMap<Integer, String> idMap = new HashMap<Integer, String>();
	private static HashMap<String, Integer> nameMap = new HashMap<String, Integer>();
	public static int max = 0;

	/**
	 * A reused id or name overwrites its own map's entry, leaving the old reverse entry in the
	 * other map.
	 */
	public static void addCategory(int id, String name) {
		idMap.put(id, name);
		nameMap.put(name, id);
		if (id > max)
			max = id;
	}

	public static List<String> getAllCategories() {
		List<String> catList = new ArrayList<String>();

		String tmp = null;
		// Negative ids are skipped; the result is sorted by name, not id.
		for (int i = 0; i <= max; i++) {
			tmp = idMap.get(i);
			if (tmp != null) {
				catList.add(tmp);
			}
		}
		Collections.sort(catList);
		return catList;
	}

	public static String getCategoryString(int i) {
		String tmp = idMap.get(i);
		if (tmp == null) {
			tmp = "nicht kategorisiert";
		}
		return tmp;
	}

	public static int getCategoryInt(String c) {
		Integer tmp = nameMap.get(c);
		return tmp!=null?tmp:-1;
	}

}

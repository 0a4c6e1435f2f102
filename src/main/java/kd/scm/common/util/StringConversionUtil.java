package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads lists passed as option strings.
 */
public class StringConversionUtil {

	/** The items of a comma-separated list, with or without JSON brackets and quotes: "[\"1\",2]" and "1,2" give [1, 2]. */
	public static List<String> conversion(String text) {
		List<String> items = new ArrayList<>();
		if (text == null) {
			return items;
		}
		for (String item : text.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}
}

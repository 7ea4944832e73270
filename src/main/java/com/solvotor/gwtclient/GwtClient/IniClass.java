/*
 * Parses INI text from a stream into one flat map and answers lookups from it. Each key is the
 * lowercased section and key joined by a newline. The constructor reads the stream to its end:
 * lines before any header go under the empty section name, lines starting with ';' are skipped,
 * and so are lines without an '=' after their first character.
 */
package com.solvotor.gwtclient.GwtClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An INI text ("[section]" lines, then "key=value" lines), such as the gateway's answers. Section
 * and key names are matched without regard to case; the first of repeated keys counts.
 */
public class IniClass {

	private Map<String, String> FValues = new HashMap<String, String>();

	public IniClass(InputStream is) {
		String section = "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
				} else if (line.indexOf('=') > 0 && !line.startsWith(";")) {
					int eq = line.indexOf('=');
					String key = name(section, line.substring(0, eq).trim());
					if (!FValues.containsKey(key)) {
						FValues.put(key, line.substring(eq + 1).trim());
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The value of key in section, or null when absent. */
	public String getValue(String section, String key) {
		return FValues.get(name(section, key));
	}

	private static String name(String section, String key) {
		return (section + "\n" + key).toLowerCase(Locale.ROOT);
	}
}

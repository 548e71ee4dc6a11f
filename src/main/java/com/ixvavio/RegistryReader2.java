package com.ixvavio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one Windows registry value with "reg query", as the service does on the ATM.
 */
public class RegistryReader2 {
	/**
	 * Returns the data of the value, or null when it is absent or cannot be read (no reg command,
	 * a non-zero exit, no line for the value).
	 */
	public static String readRegistry(String key, String valueName) {
		// reg lists the value as "    <valueName>    REG_SZ    <data>"; the data may hold spaces.
		Pattern line = Pattern.compile("^\\s*" + Pattern.quote(valueName) + "    REG_\\w+    (.*)$", Pattern.CASE_INSENSITIVE);
		try {
			// The array form hands the key to reg as one argument, so a key holding spaces stays
			// whole.
			Process p = Runtime.getRuntime().exec(new String[] { "reg", "query", key, "/v", valueName });
			String data = null;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String s = r.readLine(); s != null; s = r.readLine()) {
					Matcher m = line.matcher(s);
					// Only the first matching line counts, but every line is still read so reg's
					// output is drained before waitFor.
					if (data == null && m.matches()) {
						data = m.group(1);
					}
				}
			}
			// A non-zero exit discards data even when a line matched.
			return p.waitFor() == 0 ? data : null;
		} catch (Exception e) {
			return null;
		}
	}
}

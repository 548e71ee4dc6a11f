/*
 * Fills an AtmConfig in place from the Windows registry, a version file, the default time zone and
 * a KB list from EventLogParser. readConfig is the entry point. It reads the native registry view
 * through readConfigFromRegistry, and when that view yields no denominations it reads the 32-bit
 * view and merges the two. It then reads the version file. The time zone is refreshed on every
 * call, and the KB list only when asked for. Failures of the file read and the KB read are caught,
 * so neither of them propagates to the caller.
 */
package com.ixvavio.cfg;

import com.ixvavio.RegistryReader2;
import com.ixvavio.fm.EventLogParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

public class AtmConfigHelper {
	private static Logger logger = Logger.getLogger(AtmConfigHelper.class);
	
	/**
	 * Resets the registry-derived fields and reloads them under the given root prefix, which must
	 * end in a backslash. Any value the registry lacks stays null.
	 */
	public static void readConfigFromRegistry(AtmConfig ac, String branchPrefix) {
		ac.denominations = null;
		ac.systemName = null;
		ac.customizingVersion = null;
		ac.hotfixVersion = null;
		ac.countrySpecificVersion = null;
		
		// Cassettes 1 to 7 are probed in order, and the scan stops at the first index that lacks
		// either its currency or its value, so a gap ends the list. When nothing is found,
		// denominations stays null rather than empty.
		for (
				int cassCount=1; cassCount < 8; cassCount++
			) {
			String curr = RegistryReader2.readRegistry(
					branchPrefix + "Wincor Nixdorf\\ProTopas\\CurrentVersion\\PCEFLEXDCPAR\\CASH_DISPENSER",
					"CURRENCY_" + cassCount
					);
			if(curr == null) {
				break;
			}
			String val = RegistryReader2.readRegistry(
					branchPrefix + "Wincor Nixdorf\\ProTopas\\CurrentVersion\\PCEFLEXDCPAR\\CASH_DISPENSER",
					"VALUE_" + cassCount
					);
			if(val == null) {
				break;
			}
			if (ac.denominations == null) {
				ac.denominations = new ArrayList<>();
			}
			AtmConfig.Denomination denomination = new AtmConfig.Denomination();
			denomination.curr = curr;
			// A value that is not a valid integer becomes 0, which NON_DEFAULT inclusion then
			// leaves out of the JSON.
			denomination.val = NumberUtils.toInt(val);
			ac.denominations.add(denomination);
		}
		
		// trimToNull turns a blank registry value into null, so it counts as missing in the
		// fallback merge.
		ac.systemName = StringUtils.trimToNull(RegistryReader2.readRegistry(
				branchPrefix + "Wincor Nixdorf\\ProInstall\\Hardware",
				"SystemName"
				));
		ac.customizingVersion = StringUtils.trimToNull(RegistryReader2.readRegistry(
				branchPrefix + "Wincor Nixdorf\\ProTopas\\CurrentVersion",
				"customizing-version"
				));
		ac.hotfixVersion = StringUtils.trimToNull(RegistryReader2.readRegistry(
				branchPrefix + "Wincor Nixdorf\\ProTopas\\CurrentVersion",
				"hotfix-version"
				));
		ac.countrySpecificVersion = StringUtils.trimToNull(RegistryReader2.readRegistry(
				branchPrefix + "Wincor Nixdorf\\ProTopas\\CurrentVersion",
				"CountrySpecific-Version"
				));
	}
	
	public static void readConfig(AtmConfig ac,
			boolean readRegistry, boolean readKbList
			) {
		
		if(readRegistry) {
			readConfigFromRegistry(ac, "HKLM\\SOFTWARE\\");
			// fall back to the 32-bit registry view when no denominations were found; a value that
			// view lacks keeps the one of the native view
			if (ac.denominations == null || ac.denominations.isEmpty()) {
				AtmConfig ac32 = new AtmConfig();
				readConfigFromRegistry(ac32, "HKLM\\SOFTWARE\\WOW6432Node\\");
				// Replaced outright, even with null, while the merges below prefer the 32-bit
				// value whenever it is present.
				ac.denominations = ac32.denominations;
				ac.systemName = ObjectUtils.firstNonNull(ac32.systemName, ac.systemName);
				ac.customizingVersion = ObjectUtils.firstNonNull(ac32.customizingVersion, ac.customizingVersion);
				ac.hotfixVersion = ObjectUtils.firstNonNull(ac32.hotfixVersion, ac.hotfixVersion);
				ac.countrySpecificVersion = ObjectUtils.firstNonNull(ac32.countrySpecificVersion, ac.countrySpecificVersion);
			}
			
			try {
				byte[] b = Files.readAllBytes(Paths.get("C:\\JINSTALL\\version.properties"));
				ac.versionProperties = new String(b, StandardCharsets.UTF_8);
			} catch(Throwable t) {
				// On any failure the exception message is stored in place of the file text.
				ac.versionProperties = t.getMessage();
			}
		}
		
		// Read on every call, regardless of both flags.
		ac.tz = TimeZone.getDefault().getID();
		
		if(readKbList) {
			try {
				ac.kb = EventLogParser.getKbList();
			} catch(Throwable t) {
				// A failed read leaves kb as it was before the call.
				logger.error("Cannot retrieve KB list", t);
			}
		}
	}
	
	public static void main(String[] args) {
		AtmConfig ac = new AtmConfig();
		AtmConfigHelper.readConfig(ac, true, true);
	}
}

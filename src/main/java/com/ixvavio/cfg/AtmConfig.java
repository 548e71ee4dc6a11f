/*
 * Mutable holder for one machine's configuration, serialized to JSON with Jackson. Each class
 * omits default-valued properties (null fields, a zero val) when written and ignores unknown
 * properties when read back.
 */
package com.ixvavio.cfg;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown=true)
public class AtmConfig {
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class Denomination {
		public String curr;
		public int val;
	}
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class Cassette {
		public Denomination den;
		public String status;
	}
	public List<Denomination> denominations;
	/**
	 * Cassette states parsed from journal lines. A Cassette's den is the same Denomination object
	 * that is held in denominations.
	 */
	public List<Cassette> cass;
	public String systemName;
	public String customizingVersion;
	public String hotfixVersion;
	public String countrySpecificVersion;
	public String versionProperties;
	public String tz;
	public List<String> kb;
}

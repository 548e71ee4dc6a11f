package com.ixvavio.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The host's answer to the journal calls: the file it holds and the offset it has accepted. An
 * empty answer leaves the name null and the offset 0.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HostRs {
	/**
	 * Jackson fills these private fields through the getters' properties, as there are no setters.
	 */
	private String fileName;
	private long offset;

	public String getFileName() {
		return fileName;
	}

	public long getOffset() {
		return offset;
	}
}

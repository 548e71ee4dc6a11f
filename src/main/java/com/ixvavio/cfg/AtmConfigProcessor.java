/*
 * Tracks the machine configuration for upload. update refreshes it through AtmConfigHelper on
 * throttled intervals, and process tails a journal file, parsing cassette status lines into
 * atmConfig.cass. After either step the whole AtmConfig is serialized to JSON in
 * atmConfigStringNew. isUploadNeeded compares that string with the one last acknowledged through
 * uploadSuccessful, so a caller uploads first and acknowledges after. A file and byte offset are
 * kept between process calls, so a growing file only has its newly completed lines parsed, and
 * switching files finishes the previous file first.
 */
package com.ixvavio.cfg;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class AtmConfigProcessor { 
	/**
	 * Byte offset at which the next read of lastReadFile starts, and that file's size at the
	 * previous process call.
	 */
	private long lastReadPosition = 0, lastFileLen=0;
	private File lastReadFile = null;
	public AtmConfig atmConfig;
	/**
	 * Millisecond timestamps of the last registry and KB reads. Starting at 0 makes the first
	 * update read both.
	 */
	private long lastReadRegistry = 0, lastReadKb=0;
	
	/**
	 * Starts empty, so once a config has been serialized, an upload is reported as needed until
	 * uploadSuccessful is called.
	 */
	private String atmConfigStringOld = "";
	private String atmConfigStringNew = "";
	
	public AtmConfigProcessor() {
		atmConfig = new AtmConfig();
		update();
	}
	
	public String getAtmConfigString() {
		return atmConfigStringNew;
	}
	
	public boolean isUploadNeeded() {
		return !StringUtils.equals(atmConfigStringOld, atmConfigStringNew);
	}
	
	public void uploadSuccessful() {
		atmConfigStringOld = atmConfigStringNew;
	}
	
	public void update() {
		
		long ts = System.currentTimeMillis();
		
		// The registry is reread after more than 60 seconds and the KB list after more than 120. A
		// call inside both windows changes nothing, not even the time zone or the JSON.
		boolean readRegistry = ts - lastReadRegistry > 60*1000;
		boolean readKb = ts - lastReadKb > 120*1000;
		
		if(readRegistry || readKb) {
			AtmConfigHelper.readConfig(atmConfig, readRegistry, readKb);
			
			if(readRegistry) {
				lastReadRegistry = ts;
			}
			if(readKb) {
				lastReadKb = ts;
			}
			// A serialization failure is ignored and leaves the previous JSON string in place.
			try {
				ObjectMapper om = new ObjectMapper();
				atmConfigStringNew = om.writeValueAsString(atmConfig);
			} catch(Throwable t) {}
		}
	}
	
	public void process(File file) {
		try {
			boolean isSameFile = lastReadFile != null
				&& StringUtils.equals(file.toString(), lastReadFile.toString());
			
			long fileLen = Files.size(file.toPath());
			
			// Nothing is read when the same file, identified by its path string, still has the
			// recorded size.
			if (!(isSameFile && fileLen == lastFileLen)) {
				if(isSameFile) {
					lastReadPosition = processMoreLines(lastReadFile, lastReadPosition, false);
				} else {
					if(lastReadFile != null) {
						// On a switch of file, the old file's trailing line without a newline is
						// processed as final. Its returned offset is dropped because reading
						// restarts at 0 in the new file.
						processMoreLines(lastReadFile, lastReadPosition, true);
					}
					lastReadPosition = processMoreLines(file, 0, false);
					lastReadFile = file;				
				}
			}
		} catch(Throwable t) {}
		// Serialized even when no line was read or the read failed.
		try {
			ObjectMapper om = new ObjectMapper();
			atmConfigStringNew = om.writeValueAsString(atmConfig);
		} catch(Throwable t) {}
	}
	
	// Returns the offset to resume from: the start of the last incomplete line,
	// or the end of the file when the last line is processed as well.
	private long processMoreLines(File file, long pos, boolean processLastLine) throws Exception {
		try (
				RandomAccessFile rf = new RandomAccessFile(file, "r");
				){
			// pos counts bytes, each byte appended as one character, so the returned offset stays
			// valid for seek on the next call.
			rf.seek(pos);
			try (
					InputStream is = Channels.newInputStream(rf.getChannel());
					BufferedInputStream bis = new BufferedInputStream(is);
				){
				StringBuilder sb = new StringBuilder();
				long lineStart = pos;
				// Example: from offset 0 in "ab\ncd", the first line ends at pos 3 and "cd" then
				// reaches end of file. 3 is returned so that "cd" is reread once it is complete;
				// with processLastLine set, "cd" is processed and 5 is returned.
				for(;;) {
					sb.setLength(0);
					for(;;) {
						int c = is.read();
						if (c==-1) {
							if(processLastLine) {
								processLine(sb.toString());
								return pos;
							}
							return lineStart;
						}
						pos++;
						if(c=='\n') {
							processLine(sb.toString());
							lineStart = pos;
							break;
						}
						sb.append((char)c);
					}
				}
			}
		}
	}
	
	/**
	 * Captures the logged message, which must start with the fixed prefix in the pattern. The
	 * separators split on below are escaped text of the same form, not raw control bytes.
	 */
	private static final Pattern pStatus = Pattern.compile("Sent raw message\\s*:\\s+(22\\\\1c.*)");
	private void processLine(String s) {
		Matcher m = pStatus.matcher(s);
		if(m.find()) {
			String creq = m.group(1);
			// Splitting keeps empty tokens so that field positions stay fixed. Only messages with
			// at least five fields and field 3 equal to "8" are used.
			String[] ssFields = StringUtils.splitByWholeSeparatorPreserveAllTokens(creq, "\\1c");
			if(ssFields.length >= 5
					&& StringUtils.equals(ssFields[3], "8") 
					) {
				String[] dsFields = StringUtils.splitByWholeSeparatorPreserveAllTokens(ssFields[4], "\\1d");
				// Each field starting with D rebuilds cass from scratch, so the last such field in
				// the latest matching line wins.
				for(String v : dsFields) {
					if(!StringUtils.startsWith(v, "D")) {
						continue;
					}
					
					atmConfig.cass = new ArrayList<>();
					
					// each cassette is encoded as two characters: status and position
					for(int i=0; 1 + (i+1)*2 <= v.length(); i++) {
						String t = StringUtils.substring(v, 1 + i*2, 1 + (i+1)*2);
						String p = StringUtils.substring(t, 1, 2);
						String status = "UNKNOWN";
						// A first character other than the three handled leaves the status
						// UNKNOWN.
						switch(StringUtils.substring(t, 0, 1)) {
						case "=":
							status = "NO_FEED_MODULE";
						break;
						case "<":
							switch(p) {
							case ":":
								status = "CANNOT_READ";
							break;
							case "0":
								status = "NO_CASSETTE";
							break;
							default:
								status = "OK";
							break;
							}
						break;
						case ">":
							status = "LOW";
						break;
						}
						// A non-numeric position such as ":" parses to 0 and gives -1, so that
						// cassette gets no denomination, as does a position beyond the list.
						int pos = NumberUtils.toInt(p) - 1;
						AtmConfig.Cassette c = new AtmConfig.Cassette();
						c.status = status;
						if(pos >= 0 
								&& atmConfig.denominations != null 
								&& pos < atmConfig.denominations.size()
								) {
							c.den = atmConfig.denominations.get(pos);
						}
						atmConfig.cass.add(c);
					}
				}
			}
		}
	}
	
	public static void main(String[] args) {
		// Runs one update and one journal read on a fixed local file, then prints isUploadNeeded
		// before and after acknowledging; the second print is always false.
		AtmConfigProcessor atmConfigProcessor = new AtmConfigProcessor();
		atmConfigProcessor.process(new File("C:\\cjpf4s\\journal\\IS\\P646760\\20220222.jrn"));
		
		System.out.println(atmConfigProcessor.isUploadNeeded());
		atmConfigProcessor.uploadSuccessful();
		System.out.println(atmConfigProcessor.isUploadNeeded());
	}
}

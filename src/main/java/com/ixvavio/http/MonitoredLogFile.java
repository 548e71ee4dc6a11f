/*
 * Tails one growing file and passes its new bytes, at most maxUpload per call, to a
 * caller-supplied UploadInterface. Each process call compares the modification time and length
 * with the previous call, reads from offset and uploads. offset then moves to whatever the host
 * reports, so the host decides how much counts as sent.
 */
package com.ixvavio.http;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public class MonitoredLogFile {
	public static interface UploadInterface {
		public HostRs upload(MonitoredLogFile monitoredLogFile, long pos, byte[] b, int len);
	}

	private File file;
	/**
	 * offset is the position the host confirmed, and length is the size seen at the last check.
	 * Both start at the given offset, so nothing is pending until the file grows.
	 */
	private long offset;
	private long length;
	private int maxUpload;
	/**
	 * Time of the last check in milliseconds. Starting at 0 makes the first call always read the
	 * length.
	 */
	private long lastFileCheck;
	private static Logger logger = Logger.getLogger(MonitoredLogFile.class);

	public MonitoredLogFile(File file, long offset, int maxUpload) {
		this.file = file;
		this.maxUpload = maxUpload;
		this.offset = offset;
		this.length = offset;
		this.lastFileCheck = 0;
	}

	public boolean process(UploadInterface uploadInterface) {
		long tick = System.currentTimeMillis();
		// Resetting to 0 makes a recreated file upload from its start.
		if (!file.exists()) {
			logger.info(file + " - not found");
			lastFileCheck = tick;
			offset = 0;
			length = 0;
			return false;
		}

		// An unmodified file still proceeds while earlier bytes are unsent (offset below length),
		// so a backlog drains over several calls.
		if (file.lastModified() <= lastFileCheck) { // Not modified since last check
			lastFileCheck = tick;
			if (offset == length) { // Nothing to send
				logger.info(file + " - not updated");
				return false;
			}
		}

		long newLength = file.length();
		long delta = newLength - offset;
		length = newLength;
		logger.info(file + " - length=" + length + " delta=" + delta);

		if (delta == 0) { // No update
			lastFileCheck = tick;
			return false;
		}
		// A shrunken file is resent from the start: offset 500 and new length 200 give delta -300,
		// then offset 0 and delta 200.
		if (delta < 0) { // Something is wrong, reset offset
			logger.error(file + " - decreased. Start over");
			offset = 0;
			delta = length;
			if (delta == 0) { // File now has zero length
				lastFileCheck = tick;
				return false;
			}
		}

		// Chunk size is min(maxUpload, delta): maxUpload 4096 with delta 10000 sends 4096 now and
		// leaves 5904 for later calls.
		int sizeToSend = maxUpload;
		if (sizeToSend > delta) {
			sizeToSend = (int) delta;
		}
		byte[] b = new byte[sizeToSend];
		int lenToSend = 0;
		try (RandomAccessFile r = new RandomAccessFile(file, "r");) {
			r.seek(offset);
			lenToSend = r.read(b);
		} catch (Throwable t) {
			logger.error(file + " - failed to read", t);
			return false;
		}
		if (lenToSend <= 0) {
			logger.error(file + " - lenToSend=" + lenToSend + " unexpected");
			return false;
		}
		if (lenToSend < sizeToSend) {
			logger.info(file + " - read shorter than expected: " + sizeToSend + "/" + lenToSend);
		}
		try {
			HostRs hostRs = uploadInterface.upload(this, offset, b, lenToSend);
			// A mismatch is only logged, and the host's offset is adopted anyway.
			if (offset + lenToSend != hostRs.getOffset()) {
				logger.info(file + " - unexpected host response: " + sizeToSend + "/" + lenToSend + "/"
						+ hostRs.getOffset());
			}
			offset = hostRs.getOffset();
			lastFileCheck = tick;
			return true;
		} catch (Throwable t) {
			logger.error(file + " - failed to read", t);
			return false;
		}
	}

	public File getFile() {
		return file;
	}
}

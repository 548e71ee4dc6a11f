/*
 * Shared helpers for the http package. throwMessage raises the unchecked MyException and is
 * generic, so it fits wherever a value must be returned. yyyymmdd integers from dateFromNow bound
 * the choice of the next .jrn file by the date in its name. calcHash gives a file's SHA-256, and
 * makeDateTime gives a compact local timestamp.
 */
package com.ixvavio.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	public static class MyException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public MyException(final String text, final Throwable t) {
			super(text, t);
		}

		public MyException(final String text) {
			super(text);
		}
	}

	/**
	 * Never returns. T lets a caller write return throwMessage(...) in a method of any return
	 * type.
	 */
	public static <T> T throwMessage(final String text, Throwable t) {
		throw new MyException(text, t);
	}

	public static <T> T throwMessage(final String text) {
		throw new MyException(text);
	}

	/**
	 * Calendar.MONTH is zero-based, hence +1. As integers, these dates sort in calendar order,
	 * which the date window below relies on.
	 */
	public static int dateFromNow(int daysAdd) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, daysAdd);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
	}

	/**
	 * Used with matches(), so the whole name must be exactly eight digits plus .jrn, in any case.
	 */
	private static Pattern fileNameMask = Pattern.compile("(\\d{8})\\.jrn", Pattern.CASE_INSENSITIVE);

	/**
	 * Finds the oldest file named yyyymmdd.jrn whose date is after both currentFileDate and 100
	 * days ago, and no later than tomorrow. Returns null if there is no such file or dir is not
	 * a directory.
	 */
	public static Path findFirstFileToUpload(Path dir, int currentFileDate) {
		int dateFound = Integer.MAX_VALUE;
		Path fileFound = null;
		// Exclusive lower bound: a currentFileDate older than 100 days ago is replaced by that
		// limit, so very old journals are never chosen.
		int dateFromNonInclusive = Math.max(currentFileDate, Utils.dateFromNow(-100));
		int dateToInclusive = Utils.dateFromNow(1);
		if (!Files.isDirectory(dir)) {
			return null;
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir);) {
			for (Path file : stream) {
				if (!Files.isRegularFile(file)) {
					continue;
				}
				Matcher m = fileNameMask.matcher(file.getFileName().toString());
				if (!m.matches()) {
					continue;
				}
				int date = Integer.parseInt(m.group(1));
				if (date <= dateFromNonInclusive || date > dateToInclusive) // Always < Integer.MAX_VALUE
					{
					continue;
				}
				if (date < dateFound) {
					dateFound = date;
					fileFound = file;
				}
			}
			return fileFound;
		} catch (IOException e) {
			// IOException is wrapped with the directory name as the message.
			return throwMessage(dir.toString(), e);
		}
	}

	/**
	 * Reads in 16 KiB blocks and returns the 32-byte digest. The stream is closed even when
	 * reading fails.
	 */
	public static byte[] calcHash(File file) throws Exception {
		byte[] b = new byte[16 * 1024];
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream is = new FileInputStream(file);) {
			for (;;) {
				int len = is.read(b);
				// read returns -1 at end of file and never 0 for this non-empty buffer, so <= 0
				// ends the loop.
				if (len <= 0) {
					break;
				}
				digest.update(b, 0, len);
			}
		}
		return digest.digest();
	}
	
	/**
	 * Local time as 14 digits, yyyyMMddHHmmss, with a 24-hour clock.
	 */
	public static String makeDateTime() {
		Calendar c = Calendar.getInstance();
		return String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}
}

/*
 * Runs the service as a separate JVM against a HostServer on a free port. The journal folder holds
 * two journals, and win holds registry.txt and hotfixes.txt; TestKit.service hands the win folder
 * to the service as WINDOWS_DIR. The test polls the host's data folder until each copy equals its
 * local journal byte for byte. It then checks the configuration JSON the host stored, lines
 * appended later, and a second service started after the first is destroyed. That second service
 * must resume the newest file rather than send it again from offset 0.
 */
package com.ixvavio;

import static com.ixvavio.TestKit.await;
import static com.ixvavio.TestKit.read;
import static com.ixvavio.TestKit.service;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvavio.http.Utils;

import host.HostServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalUploadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void journalsAndConfigurationReachTheHostAndARestartResumes() throws Exception {
		Path dir = tmp.getRoot().toPath();
		Path win = dir.resolve("win");
		Files.createDirectories(win);
		// The listing follows reg query output: a key line, then indented name, type and data. Its
		// two currency and value pairs come back as the denominations of the first two cassettes
		// in the stored configuration, and the customizing version comes back as
		// customizingVersion.
		Files.write(win.resolve("registry.txt"), ("HKLM\\SOFTWARE\\Wincor Nixdorf\\ProTopas\\CurrentVersion\\PCEFLEXDCPAR\\CASH_DISPENSER\n"
				+ "    CURRENCY_1    REG_SZ    EUR\n    VALUE_1    REG_SZ    10\n"
				+ "    CURRENCY_2    REG_SZ    EUR\n    VALUE_2    REG_SZ    50\n"
				+ "HKLM\\SOFTWARE\\Wincor Nixdorf\\ProTopas\\CurrentVersion\n"
				+ "    customizing-version    REG_SZ    CUST 1.2\n").getBytes());
		// The expected kb array lists these hotfix ids in this same order.
		Files.write(win.resolve("hotfixes.txt"), "KB5008880\nKB5012170\n".getBytes());
		Path journal = Files.createDirectories(dir.resolve("journal"));
		// Both names come from Utils.dateFromNow, so the files sort as yesterday's and today's
		// journal for the service's date-based choice.
		Path older = journal.resolve(Utils.dateFromNow(-1) + ".jrn");
		Path newest = journal.resolve(Utils.dateFromNow(0) + ".jrn");
		// The lines are 23 bytes each for i below 10 and 24 bytes above, so 10*23 + 90*24 = 2390
		// bytes. With chunk.max=1000 this file needs at least three uploads.
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			big.append("line ").append(i).append(" of the journal\r\n");
		}
		Files.write(older, big.toString().getBytes());
		// This single status line is the journal input from which the cassette statuses asserted
		// below are built.
		Files.write(newest, "Sent raw message : 22\\1c001\\1c\\1c8\\1cE\\1dD<1>2=3\r\n".getBytes());

		Path data = dir.resolve("host");
		Path copies = data.resolve("journal/ca/ATM0001");
		// This is the only file the host holds at first. HostServer answers the journal query with
		// the newest stored name and its length, so the service first hears of this file at offset
		// 500 and must choose a local file in its place.
		Files.write(Files.createDirectories(copies).resolve(Utils.dateFromNow(-2) + ".jrn"), new byte[500]); // a journal this ATM has no more
		HostServer host = new HostServer(0, data);
		// journal.dir is relative, and service starts the process with dir as its working folder.
		// chunk.max caps each upload at 1000 bytes.
		String settings = "atm.id=ATM0001\njournal.dir=journal\nchunk.max=1000\nupdate.delay.msec=1000\nserver.endpoint=http://localhost:" + host.port() + "\n";
		Process p = service(dir, win, settings);
		try {
			await("the copies", () -> same(older, copies) && same(newest, copies));
			// the file chosen in its place is sent from its start, not from the other file's offset (500)
			assertFalse(read(dir.resolve("out.txt")).contains("/" + Utils.dateFromNow(-1) + "?o=" + Long.toString(500, 36)));
			// Waiting for NO_FEED_MODULE, which appears only in the third expected cassette, waits
			// for a configuration built after the journal's status line, not just any upload of
			// the file.
			await("the cassettes", () -> read(data.resolve("config/ca/ATM0001.json")).contains("NO_FEED_MODULE"));
			String cfg = read(data.resolve("config/ca/ATM0001.json"));
			assertTrue(cfg, cfg.contains("\"cass\":[{\"den\":{\"curr\":\"EUR\",\"val\":10},\"status\":\"OK\"},{\"den\":{\"curr\":\"EUR\",\"val\":50},\"status\":\"LOW\"},{\"status\":\"NO_FEED_MODULE\"}]"));
			assertTrue(cfg, cfg.contains("\"customizingVersion\":\"CUST 1.2\""));
			assertTrue(cfg, cfg.contains("\"kb\":[\"KB5008880\",\"KB5012170\"]"));
			// Only the key's presence is checked.
			assertTrue(cfg, cfg.contains("\"tz\":"));

			Files.write(newest, "appended\r\n".getBytes(), StandardOpenOption.APPEND);
			await("the appended line", () -> same(newest, copies));
			// Waiting for the exit keeps the two services from running side by side. Because
			// service truncates out.txt, the later checks on out.txt see only the second run.
			p.destroy();
			p.waitFor();

			p = service(dir, win, settings);
			Files.write(newest, "after the restart\r\n".getBytes(), StandardOpenOption.APPEND);
			await("the line after the restart", () -> same(newest, copies));
			String out = read(dir.resolve("out.txt"));
			assertTrue(out.contains("Server resumes file: " + newest.toAbsolutePath()));
			// No logged request may end in offset 0, so the restarted service continues from the
			// host's offset.
			assertFalse(out, out.contains("?o=0\n"));
		} finally {
			// p holds the second process after the restart and the first one if the test failed
			// earlier.
			p.destroy();
			host.stop();
		}
	}

	/**
	 * Returns false while the copy is still missing, so await keeps polling instead of failing on
	 * a missing file.
	 */
	private static boolean same(Path file, Path copies) throws Exception {
		Path copy = copies.resolve(file.getFileName());
		return Files.exists(copy) && Arrays.equals(Files.readAllBytes(file), Files.readAllBytes(copy));
	}
}

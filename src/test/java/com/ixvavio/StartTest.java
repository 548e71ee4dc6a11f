/*
 * Starts the service in its own JVM through TestKit.service and judges its start-up from the
 * console output in out.txt. The tests cover four cases: loading the settings file and staying up,
 * registry values taking precedence over atm.id from the file, a malformed atm.id ending the
 * process with a non-zero code, and the stop argument exiting with 0.
 */
package com.ixvavio;

import static com.ixvavio.TestKit.await;
import static com.ixvavio.TestKit.read;
import static com.ixvavio.TestKit.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsWithTheSettingsFileAndKeepsRunning() throws Exception {
		Path dir = tmp.getRoot().toPath();
		// Nothing is expected to listen on port 1, yet the process must stay alive. The lower-case
		// atm0001 is expected to print as ca/ATM0001, with a chunk limit of 100000 that the
		// settings do not set.
		Process p = service(dir, dir.resolve("win"), "atm.id=atm0001\nserver.endpoint=http://localhost:1\n");
		try {
			await("the ATM line", () -> read(dir.resolve("out.txt")).contains("ATM: ca/ATM0001. Max chunk=100000"));
			String out = read(dir.resolve("out.txt"));
			assertTrue(out.contains("IXVAVIO ATM Cli"));
			assertTrue(out.contains("loaded: " + dir.resolve("ixvavio.properties")));
			assertTrue(p.isAlive());
		} finally {
			p.destroy();
		}
	}

	@Test
	public void registryNamingTheTerminalIdWinsOverTheFile() throws Exception {
		Path dir = tmp.getRoot().toPath();
		Path win = dir.resolve("win");
		Files.createDirectories(win);
		// atm.id.location points to a second key and value, which the listing writes in lower
		// case. The expected ATM line de/REG0042 takes its country and id from the registry
		// instead of FILE0001.
		Files.write(win.resolve("registry.txt"), ("HKLM\\SOFTWARE\\Wincor Nixdorf\\ProTopas\\CurrentVersion\\CJPF4\n"
				+ "    atm.id.location    REG_SZ    HKLM\\SOFTWARE\\Bank\\Terminal,TERMINAL_ID\n"
				+ "    country    REG_SZ    DE\n\n"
				+ "hklm\\software\\bank\\terminal\n"
				+ "    terminal_id    REG_SZ    reg0042\n").getBytes());
		Process p = service(dir, win, "atm.id=FILE0001\n");
		try {
			await("the ATM line", () -> read(dir.resolve("out.txt")).contains("ATM: de/REG0042."));
			assertTrue(read(dir.resolve("out.txt")).contains("Loaded properties from registry."));
		} finally {
			p.destroy();
		}
	}

	@Test
	public void badAtmIdStopsTheStart() throws Exception {
		Path dir = tmp.getRoot().toPath();
		Process p = service(dir, dir.resolve("win"), "atm.id=ABC\n");
		// The wait is bounded so that a process that never exits fails the test instead of hanging
		// it.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(p.exitValue() != 0);
		assertTrue(read(dir.resolve("out.txt")).contains("incorrect: atm.id=ABC"));
	}

	@Test
	public void stopEndsAtOnce() throws Exception {
		Path dir = tmp.getRoot().toPath();
		// With the stop argument the process must end by itself within 20 seconds and exit with
		// code 0.
		Process p = service(dir, dir.resolve("win"), "atm.id=ATM0001\n", "stop");
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}
}

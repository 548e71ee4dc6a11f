/*
 * Shared helpers of the tests: they start the service as a child JVM with the test's own class
 * path, poll a condition, read files without failing, and build HTTP settings for a local port.
 */
package com.ixvavio;

import com.ixvavio.http.HttpClientHelper;
import com.ixvavio.http.HttpClientSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Helpers of the tests: the service in a JVM of its own, polling, files.
 */
public class TestKit {
	/**
	 * WINDOWS_DIR must be set in the test environment, since Paths.get throws a
	 * NullPointerException on null and would fail the class's initialization.
	 */
	public static final Path WINDOWS = Paths.get(System.getenv("WINDOWS_DIR"));

	/**
	 * Starts the service in dir with these settings and WINDOWS_DIR=windows; its output goes to
	 * dir/out.txt.
	 */
	public static Process service(Path dir, Path windows, String properties, String... args) throws IOException {
		Files.createDirectories(windows);
		// The settings file is overwritten on each call, so a restart in the same folder runs with
		// the settings passed then.
		Files.write(dir.resolve("ixvavio.properties"), properties.getBytes(StandardCharsets.UTF_8));
		// The child uses the java binary and class path of the test JVM. ixvavio.log receives dir
		// with a trailing separator.
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dixvavio.log=" + dir + File.separator, "-cp", System.getProperty("java.class.path"), Application.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Redirecting to a file truncates out.txt on each start, and stderr lands in the same
		// file.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
		pb.environment().put("WINDOWS_DIR", windows.toString());
		return pb.start();
	}

	public static void await(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 60 seconds with 200 ms between checks. An exception thrown by the
		// condition ends the wait at once.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}

	/** The file's text, "" when it is missing. */
	public static String read(Path file) {
		// Any IOException, a missing file included, gives "", so conditions built on read just
		// keep polling.
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	public static HttpClientSettings settings(int port) {
		Properties p = new Properties();
		p.setProperty("server.endpoint", "http://localhost:" + port);
		// Only server.endpoint is set, and it is read under the prefix server.
		return HttpClientHelper.loadSettingsFromProperties(p, "server");
	}
}

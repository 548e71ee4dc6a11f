/*
 * Drives the fleet tasks against a HostServer in a temporary folder: CommandProcessor,
 * ProcessCcsupport, ProcessUpdate, ProcessWindowsPatch, FileUploadClient.processOneDownloadStep
 * and EventLogParser. Tasks are queued in the host's tasks.txt, and outcomes are read back from
 * its status.log and uploads folder. A PersistantStateAndLog over the agent folder holds the state
 * that outlives a reboot: beforeReboot writes it, and a new instance or a new CommandProcessor
 * picks it up. Tasks that end waiting for a reboot or that poll forever run on daemon threads and
 * are watched through await.
 */
package com.ixvavio.fm;

import static com.ixvavio.TestKit.WINDOWS;
import static com.ixvavio.TestKit.await;
import static com.ixvavio.TestKit.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvavio.Application;
import com.ixvavio.TestKit;
import com.ixvavio.http.FileUploadClient;

import host.HostServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The fleet tasks against the host stand-in, with the Windows stand-ins of stubs/bin. The code's
 * Windows paths (c:\ProFlex4, C:\ProFlex4\Base\) resolve in the working folder, target/work.
 */
public class FleetTaskTest {
	private static final Path PROFLEX = Paths.get("c:\\ProFlex4");
	private static final Path BASE = Paths.get("C:\\ProFlex4\\Base\\");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Path agent;
	private Path data;
	private HostServer host;
	private FileUploadClient client;

	@Before
	public void setUp() throws Exception {
		// startedFromDir points the agent's own files at a fresh folder for each test: the
		// persisted properties, upload/ and download/.
		Application.initAllDirs();
		agent = tmp.newFolder("agent").toPath();
		Application.startedFromDir = agent.toFile();
		data = tmp.newFolder("host").toPath();
		host = new HostServer(0, data);
		client = new FileUploadClient(TestKit.settings(host.port()));
		// These folders lie outside the temporary folder, so they are wiped here to keep files
		// from an earlier test out of this one, such as ccsupport.bat, shutdown.log and
		// hotfixes.txt.
		FileUtils.deleteDirectory(PROFLEX.toFile());
		FileUtils.deleteDirectory(BASE.toFile());
		FileUtils.deleteDirectory(WINDOWS.toFile());
		Files.createDirectories(WINDOWS);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void commandProcessorRunsCcsupportAndFailsUnknownKindsAndTasksCutByAReboot() throws Exception {
		Files.createDirectories(PROFLEX);
		// The batch file is taken from the stubs folder under the basedir system property.
		Files.copy(Paths.get(System.getProperty("basedir"), "stubs", "ccsupport.bat"), PROFLEX.resolve("ccsupport.bat"));
		// Random bytes hardly compress, so the resulting zip stays above the 100000 bytes asserted
		// below.
		Files.write(PROFLEX.resolve("trace.bin"), random(150000));
		// Leaves state as if task 7/17 had been cut by a reboot; the new CommandProcessor must
		// report it as failed.
		ps().beforeReboot(7, 17, "CCSUPPORT", null);
		// HostServer hands out queued tasks of the ATM in file order, so task 1 comes before task
		// 2.
		queue("ca/ATM0101 1 11 CCSUPPORT", "ca/ATM0101 2 12 FOO");
		startCommandProcessor("ATM0101");

		await("the unknown task", () -> status().contains("2 12 FAILED\nUnknown task type"));
		assertTrue(status().contains("7 17 FAILED\nFailed because of reboot"));
		// Each status.log entry is "tid aid STATUS" followed by the message line; COMPLETED here
		// carries an empty message.
		assertTrue(status().contains("1 11 RUNNING\nCCSUPPORT\n1 11 COMPLETED\n"));
		File[] uploads = data.resolve("uploads").toFile().listFiles();
		assertEquals(1, uploads.length);
		assertTrue(uploads[0].getName().matches("ccsupport_ATM0101_\\d{14}\\.zip"));
		assertTrue(uploads[0].length() > 100000);
		// The uploaded file must equal the zip the agent left in upload/.
		assertArrayEquals(Files.readAllBytes(agent.resolve("upload/ccsupport.zip")), Files.readAllBytes(uploads[0].toPath()));
		try (ZipFile zip = new ZipFile(uploads[0])) {
			assertArrayEquals(Files.readAllBytes(PROFLEX.resolve("trace.bin")), IOUtils.toByteArray(zip.getInputStream(zip.getEntry("trace.bin"))));
		}
	}

	@Test
	public void ccsupportAllPacksTheFilesThatTheToolLeaves() throws Exception {
		Files.createDirectories(PROFLEX);
		// The batch file creates two files, and the zip must hold exactly these two.
		Files.write(PROFLEX.resolve("ccsupport.bat"), "echo one > one.txt\necho two > two.txt\n".getBytes());
		// handOut queues the task and fetches it at once, so the test holds its tid and aid.
		CurrentAtmPendingTask rs = handOut("ca/ATM0001 2 12 CCSUPPORTALL");
		new ProcessCcsupport(ps(), client, "ATM0001").processUpload(rs.tid, rs.aid, 100000, 100, true);

		assertTrue(status(), status().contains("2 12 COMPLETED\n"));
		File[] uploads = data.resolve("uploads").toFile().listFiles();
		assertTrue(uploads[0].getName().startsWith("ccsupport_all_ATM0001_"));
		try (ZipFile zip = new ZipFile(uploads[0])) {
			assertEquals(2, zip.size());
			assertEquals("two", IOUtils.toString(zip.getInputStream(zip.getEntry("two.txt")), "UTF-8").trim());
		}
	}

	@Test
	public void ccsupportWithoutTheToolFails() throws Exception {
		new ProcessCcsupport(ps(), client, "ATM0001").processUpload(3, 13, 100000, 100, false);
		// Without the folder the status carries the NoSuchFileException; once the folder exists
		// but holds no batch file, it carries the MyException naming the folder.
		assertTrue(status(), status().contains("3 13 FAILED\nCCSUPPORT failed java.nio.file.NoSuchFileException: c:\\ProFlex4"));
		Files.createDirectories(PROFLEX);
		new ProcessCcsupport(ps(), client, "ATM0001").processUpload(4, 14, 100000, 100, false);
		assertTrue(status(), status().contains("4 14 FAILED\nCCSUPPORT failed com.ixvavio.http.Utils$MyException: ccsupport not found at: c:\\ProFlex4"));
	}

	@Test
	public void updateHandsThePackageOverRebootsAndCompletesAfterTheRestart() throws Exception {
		Files.createDirectories(BASE);
		Path pkg = Files.createDirectories(data.resolve("files")).resolve("pkg.zip");
		try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(pkg))) {
			zs.putNextEntry(new ZipEntry("ProFlex4/Base/bin/startupproj.bat"));
			zs.write("@echo start".getBytes());
			zs.putNextEntry(new ZipEntry("data.bin"));
			// With 200000 random bytes the package exceeds HostServer's 65536 bytes per download
			// answer, so at least four download requests are needed.
			zs.write(random(200000));
		}
		// HostServer remembers pkg.zip under tid 5 and serves it to the hash and download calls.
		CurrentAtmPendingTask rs = handOut("ca/ATM0102 5 15 UPDATE pkg.zip");
		background(() -> {
			try {
				new ProcessUpdate(ps(), client).processDownload(rs.tid, rs.aid, 100000, 100);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The reboot is seen as the arguments that the shutdown command logged in WINDOWS.
		await("the reboot", () -> read(WINDOWS.resolve("shutdown.log")).equals("/r /f /t 0\n"));

		// Before the reboot the task reports RUNNING twice. The startup file must be unpacked
		// under Base\bin, the package kept as $update$.zip, two applctrl commands logged, and the
		// task kind persisted.
		assertTrue(status().endsWith("5 15 RUNNING\nUPDATE\n5 15 RUNNING\nBefore reboot\n"));
		assertEquals("@echo start", read(Paths.get("C:\\ProFlex4\\Base\\bin\\", "startupproj.bat")));
		assertArrayEquals(Files.readAllBytes(pkg), Files.readAllBytes(BASE.resolve("$update$.zip")));
		assertEquals("journal -\" @005 [SJ] File Distribution 5-15#NL#\" -1\ncheckupdate 300\n", read(WINDOWS.resolve("applctrl.log")));
		assertTrue(read(agent.resolve(PersistantStateAndLog.fnameProperties)).contains("taskKind=UPDATE"));

		// This new CommandProcessor plays the restart: from the persisted state it must report
		// COMPLETED with an empty message and remove the properties file.
		startCommandProcessor("ATM0102"); // the restart
		await("the completion", () -> status().endsWith("5 15 COMPLETED\n\n"));
		assertFalse(Files.exists(agent.resolve(PersistantStateAndLog.fnameProperties)));
	}

	@Test
	public void winpatchAlreadyInstalledCompletesWithoutDownload() throws Exception {
		Files.write(WINDOWS.resolve("hotfixes.txt"), "KB5011111\n".getBytes());
		CurrentAtmPendingTask rs = handOut("ca/ATM0001 6 16 WINPATCH windows10.0-kb5011111-x64.msu");
		new ProcessWindowsPatch(ps(), client).process(rs, 100000, 100);
		assertTrue(status().contains("6 16 COMPLETED\n"));
		assertTrue(status().contains("KB already installed, no action needed"));
		// No download folder may appear when the KB is already listed in hotfixes.txt.
		assertFalse(Files.exists(agent.resolve("download")));
	}

	@Test
	public void winpatchInstallsWithWusaThenReboots() throws Exception {
		// The package's first line is 0, and the test expects the KB in hotfixes.txt, a completed
		// task, a reboot and no persisted state.
		CurrentAtmPendingTask rs = handOut("ca/ATM0001 8 18 WINPATCH " + update("kb5022222", "0"));
		background(() -> new ProcessWindowsPatch(ps(), client).process(rs, 100000, 100));
		await("the reboot", () -> read(WINDOWS.resolve("shutdown.log")).equals("/r /f /t 0\n"));
		assertTrue(status().contains("8 18 COMPLETED\n"));
		assertTrue(status().contains("=== Installed successfully: KB5022222"));
		assertEquals("KB5022222\n", read(WINDOWS.resolve("hotfixes.txt")));
		assertFalse(Files.exists(agent.resolve(PersistantStateAndLog.fnameProperties)));
	}

	@Test
	public void winpatchFailsWhenWusaDoesNotInstallTheKb() throws Exception {
		// With a first line other than 0, the KB never reaches hotfixes.txt; the task must fail,
		// and no reboot may be asked for.
		CurrentAtmPendingTask rs = handOut("ca/ATM0001 9 19 WINPATCH " + update("kb5033333", "1603"));
		new ProcessWindowsPatch(ps(), client).process(rs, 100000, 100);
		assertTrue(status().contains("9 19 FAILED\n"));
		assertTrue(status().contains("com.ixvavio.http.Utils$MyException: KB did not install"));
		assertFalse(Files.exists(WINDOWS.resolve("shutdown.log")));
	}

	@Test
	public void winpatchAfterTheRestartCompletesOnlyWhenTheKbIsInstalled() throws Exception {
		Files.write(WINDOWS.resolve("hotfixes.txt"), "KB5044444\n".getBytes());
		// A fresh PersistantStateAndLog reads what beforeReboot wrote, and the task completes
		// because KB5044444 is listed.
		ps().beforeReboot(10, 20, "WINPATCH", "windows10.0-kb5044444-x64.msu");
		PersistantStateAndLog ps = ps();
		new ProcessWindowsPatch(ps, client).resumeProcessDownload(ps.getCurrentAtmPendingTask());
		assertTrue(status().contains("10 20 COMPLETED\n"));

		ps().beforeReboot(11, 21, "WINPATCH", "windows10.0-kb5055555-x64.msu");
		ps = ps();
		// KB5055555 is not listed, so the resumed task must fail.
		new ProcessWindowsPatch(ps, client).resumeProcessDownload(ps.getCurrentAtmPendingTask());
		assertTrue(status().contains("11 21 FAILED\n"));
		assertTrue(status().contains("KB not installed after restart"));
	}

	@Test
	public void downloadStepAsksForARestartWhenTheLocalFileDoesNotFit() throws Exception {
		byte[] bytes = random(300);
		Files.write(Files.createDirectories(data.resolve("files")).resolve("pkg.zip"), bytes);
		CurrentAtmPendingTask rs = handOut("ca/ATM0001 12 22 UPDATE pkg.zip");
		Path file = agent.resolve("download").resolve("12.$update$.zip");
		// The last argument is the position to continue from, 100. Without a local file the step
		// answers position 0 and creates nothing.
		assertEquals(0, client.processOneDownloadStep(file, rs.tid, rs.aid, 100).pos); // nothing to continue
		assertFalse(Files.exists(file));
		Files.write(file, new byte[50]);
		// A 50-byte file is shorter than position 100, so it is deleted and the step answers 0
		// again.
		assertEquals(0, client.processOneDownloadStep(file, rs.tid, rs.aid, 100).pos); // shorter than the position
		assertFalse(Files.exists(file));
		Files.write(file, Arrays.copyOf(bytes, 400));
		// With 400 local bytes the step continues at 100. HostServer answers 300 - 100 = 200 bytes
		// and a size of 300, and the 100 stale bytes past 300 are cut.
		FileUploadClient.DownloadResult dr = client.processOneDownloadStep(file, rs.tid, rs.aid, 100);
		assertEquals(100, dr.pos);
		assertEquals(200, dr.currentReadLen);
		assertEquals(300, dr.size);
		assertArrayEquals(bytes, Files.readAllBytes(file)); // the stale tail is cut
	}

	@Test
	public void kbIsTakenFromTheFileName() {
		// The expected values accept a KB number followed by '-' or by ".msu", reject one followed
		// by '_', and reject four digits while taking seven and nine; the result is in upper case.
		assertEquals("KB5008880", EventLogParser.kbFromFileName("windows10.0-kb5008880-x64-ndp48_616c27232f47a73c2a6ba6c87a2d133853f01f03.msu"));
		assertEquals("KB123456789", EventLogParser.kbFromFileName("c:\\updates\\KB123456789.msu"));
		assertNull(EventLogParser.kbFromFileName("windows10.0-kb5008880_x64.msu"));
		assertNull(EventLogParser.kbFromFileName("kb1234.msu"));
	}

	private PersistantStateAndLog ps() {
		// Each call builds a new instance, so every read comes from what is on disk.
		return new PersistantStateAndLog(agent);
	}

	private String status() {
		return read(data.resolve("status.log"));
	}

	private void queue(String... tasks) throws IOException {
		for (String t : tasks) {
			// CREATE with APPEND starts tasks.txt when it is missing and keeps earlier queued
			// lines.
			Files.write(data.resolve("tasks.txt"), (t + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	private CurrentAtmPendingTask handOut(String task) throws IOException {
		queue(task);
		// substring(3, 10) takes the seven characters after a two-letter country and its slash,
		// ATM0001 from "ca/ATM0001 2 12 CCSUPPORTALL".
		return client.queryCurrentAtmPendingTask("ca", task.substring(3, 10));
	}

	/** A Windows update package in the host's files/, whose first line is wusa's result code. */
	private String update(String kb, String result) throws IOException {
		String name = "windows10.0-" + kb + "-x64.msu";
		// ISO-8859-1 maps each byte to one char and back, so the 100000 random bytes reach the
		// file unchanged after the result line and CRLF.
		Files.write(Files.createDirectories(data.resolve("files")).resolve(name), (result + "\r\n" + new String(random(100000), "ISO-8859-1")).getBytes("ISO-8859-1"));
		return name;
	}

	private void startCommandProcessor(String atmId) {
		Application app = new Application();
		app.country = "ca";
		app.atmId = atmId;
		app.fileUploadClient = client;
		// CommandProcessor gets an Application carrying only the country, the ATM id and the
		// shared client, and runs on its own thread.
		background(new CommandProcessor(app));
	}

	/** Runs a task that ends in the code's 5-minute wait for the reboot, or in endless polling. */
	private static void background(Runnable r) {
		Thread t = new Thread(r);
		// Being a daemon, the thread does not keep the test JVM alive after the tests end.
		t.setDaemon(true);
		t.start();
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		// Seeding with n makes the bytes the same on every run for the same length.
		new Random(n).nextBytes(b);
		return b;
	}
}

/*
 * Checks three journal rules of the http package without a running host. It covers which .jrn file
 * Utils.findFirstFileToUpload picks, how MonitoredLogFile.process moves its offset by the host's
 * answers, and that FileUploadClient answers from a JSON file when server.sim is set.
 */
package com.ixvavio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nextFileIsTheOldestAfterTheCurrentWithinTheLast100Days() throws Exception {
		Path dir = tmp.getRoot().toPath();
		// Expected picks: from 0 the -5 file, because -101 lies past 100 days; from -5 the -2
		// file; from -2 none, so the file dated +2 is not taken. The -3 .txt file is never chosen.
		for (int days : new int[] { -101, -5, -2, 2 }) {
			Files.createFile(dir.resolve(Utils.dateFromNow(days) + ".jrn"));
		}
		Files.createFile(dir.resolve(Utils.dateFromNow(-3) + ".txt"));
		assertEquals(dir.resolve(Utils.dateFromNow(-5) + ".jrn"), Utils.findFirstFileToUpload(dir, 0));
		assertEquals(dir.resolve(Utils.dateFromNow(-2) + ".jrn"), Utils.findFirstFileToUpload(dir, Utils.dateFromNow(-5)));
		assertNull(Utils.findFirstFileToUpload(dir, Utils.dateFromNow(-2)));
		assertNull(Utils.findFirstFileToUpload(dir.resolve("missing"), 0));
	}

	@Test
	public void uploadFollowsTheOffsetThatTheHostAnswers() throws Exception {
		File file = tmp.newFile("20261212.jrn");
		Files.write(file.toPath(), new byte[2500]);
		List<Long> sent = new ArrayList<>();
		long[] answer = { -1 };
		// The file starts at offset 0 and is sent in chunks of 1000 bytes.
		MonitoredLogFile lf = new MonitoredLogFile(file, 0, 1000);
		// Records each offset and length, and answers pos + l unless answer[0] holds a fixed
		// offset.
		MonitoredLogFile.UploadInterface host = (f, pos, b, l) -> {
			sent.add(pos);
			sent.add((long) l);
			return hostRs(answer[0] >= 0 ? answer[0] : pos + l);
		};
		assertTrue(lf.process(host));
		// Trace of the 2500 bytes: 0/1000 is answered 1000, then 1000/1000 is answered 500, and
		// the next chunk restarts at 500, reaching 1500 and then 2500.
		answer[0] = 500; // the host kept only 500 bytes
		assertTrue(lf.process(host));
		answer[0] = -1;
		assertTrue(lf.process(host));
		assertTrue(lf.process(host));
		assertFalse(lf.process(host)); // all sent
		// Along with the shrink to 300 bytes, the modification time is moved 5 seconds ahead; the
		// next call sends 0/300.
		Files.write(file.toPath(), new byte[300]); // the file shrank: start over
		file.setLastModified(System.currentTimeMillis() + 5000);
		assertTrue(lf.process(host));
		// pairs of offset and length sent
		assertEquals("[0, 1000, 1000, 1000, 500, 1000, 1500, 1000, 0, 300]", sent.toString());
	}

	@Test
	public void simulationAnswersTheJournalCallsFromTheFile() throws Exception {
		File sim = tmp.newFile("sim.json");
		// The extra key "other" is skipped, since HostRs ignores unknown properties.
		Files.write(sim.toPath(), "{\"fileName\":\"20261212.jrn\",\"offset\":1234,\"other\":1}".getBytes());
		Properties p = new Properties();
		// Nothing is expected to listen on port 1; both answers come from the sim file.
		p.setProperty("server.endpoint", "http://localhost:1");
		p.setProperty("server.sim", sim.toString());
		FileUploadClient client = new FileUploadClient(HttpClientHelper.loadSettingsFromProperties(p, "server"));
		HostRs first = client.performFirstQuery("ca", "ATM0001");
		assertEquals("20261212.jrn", first.getFileName());
		assertEquals(1234, first.getOffset());
		// The upload answer repeats the file's offset whatever offset and data are sent.
		assertEquals(1234, client.performUpload("ca", "ATM0001", 20261212, 0, new byte[10]).getOffset());
	}

	private static HostRs hostRs(long offset) {
		try {
			// Jackson fills the field directly because HostRs has no setters; fileName stays null
			// here.
			return new com.fasterxml.jackson.databind.ObjectMapper().readValue("{\"offset\":" + offset + "}", HostRs.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Feeds a journal with three status lines to AtmConfigProcessor.process and checks the cassettes
 * it builds and when isUploadNeeded turns true. It also checks that a cassette shares the
 * Denomination object configured beforehand. uploadSuccessful is called before each step whose
 * upload flag is checked.
 */
package com.ixvavio.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AtmConfigProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cassetteStatusLineSetsTheCassettesAndAsksForAnUpload() throws Exception {
		AtmConfigProcessor acp = new AtmConfigProcessor();
		acp.atmConfig.denominations = Arrays.asList(den(10), den(20));
		// Clearing the flag first makes the later isUploadNeeded result depend only on the
		// journal.
		acp.uploadSuccessful();
		File jrn = tmp.newFile("20261212.jrn");
		Files.write(jrn.toPath(), ("Sent raw message : 22\\1c001\\1c\\1c9\\1cE\\1dD<1\r\n" // not a status 8: ignored
				+ "Sent raw message : 22\\1c001\\1c\\1c8\\1cE\\1dD<2<:<0>1=2?1\r\n"
				+ "Sent raw message : 22\\1c001\\1c\\1c8\\1cE\\1dD>1").getBytes()); // no line end yet
		acp.process(jrn);
		List<String> status = new ArrayList<>();
		for (AtmConfig.Cassette c : acp.atmConfig.cass) {
			status.add(c.status + (c.den == null ? "" : "/" + c.den.val));
		}
		// Six cassettes come from the second line alone; the third line, still without its end, is
		// not applied.
		assertEquals(Arrays.asList("OK/20", "CANNOT_READ", "NO_CASSETTE", "LOW/10", "NO_FEED_MODULE/20", "UNKNOWN/10"), status);
		// The cassette must hold the configured Denomination object itself, not an equal copy.
		assertSame(acp.atmConfig.denominations.get(0), acp.atmConfig.cass.get(3).den);
		assertTrue(acp.isUploadNeeded());
		acp.uploadSuccessful();
		acp.process(jrn);
		// Reading the same unchanged file again must not ask for another upload.
		assertFalse(acp.isUploadNeeded());

		Files.write(jrn.toPath(), "\r\n".getBytes(), StandardOpenOption.APPEND); // the last line ends
		acp.process(jrn);
		// Once its line ends, the third status line replaces the six cassettes with a single LOW
		// one.
		assertEquals(1, acp.atmConfig.cass.size());
		assertEquals("LOW", acp.atmConfig.cass.get(0).status);
		assertTrue(acp.isUploadNeeded());
	}

	private static AtmConfig.Denomination den(int val) {
		AtmConfig.Denomination d = new AtmConfig.Denomination();
		d.curr = "EUR";
		d.val = val;
		return d;
	}
}

/*
 * Installs one patch package for a task and reports the result to the server. process skips all
 * work when EventLogParser finds the KB already installed. Otherwise processDownload pulls the
 * package into a download directory under ps in server-paced steps, resuming from bytes already on
 * disk. It then has the server check the SHA-256 hash, runs applctrl, installs the package and
 * reboots. For two install return codes the task is saved with beforeReboot, and
 * resumeProcessDownload later confirms the KB and finishes the task.
 */
package com.ixvavio.fm;

import com.ixvavio.Application;
import com.ixvavio.http.FileUploadClient;
import com.ixvavio.http.HttpClientSettings;
import com.ixvavio.http.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ProcessWindowsPatch {
	private final Logger logger = Logger.getLogger(getClass());

	private FileUploadClient fileUploadClient;
	private PersistantStateAndLog ps;

	public ProcessWindowsPatch(PersistantStateAndLog ps, FileUploadClient fileUploadClient) {
		this.fileUploadClient = fileUploadClient;
		this.ps = ps;
	}

	/**
	 * Any Throwable inside the try is logged and reported as FAILED rather than thrown to the
	 * caller, including the MyException raised by the name, hash-status and applctrl checks.
	 */
	public void processDownload(final CurrentAtmPendingTask currentAtmPendingTask, final int segmentSize,
			final int percent) throws Exception {
		logger.info("processDownload");
		Path dstDir = ps.resolve("download");
		Path file = dstDir.resolve(currentAtmPendingTask.kb);
		try {
			// Rejects a kb that normalizes outside the download directory or to the directory
			// itself: "../x" lands in the parent and fails startsWith, and "." equals base.
			Path base = dstDir.normalize();
			Path normalizedFile = file.normalize();
			if (!normalizedFile.startsWith(base) || normalizedFile.equals(base)) {
				Utils.throwMessage("Bad file name: " + currentAtmPendingTask.kb);
			}
			long pos = 0;
			if (!Files.exists(dstDir)) {
				Files.createDirectories(dstDir);
			} else if (Files.exists(file)) {
				pos = Files.size(file);
				ps.log("Resuming at pos=" + pos + ": " + file);
			} else {
				// File does not exist, it might have an older name
				String[] list = dstDir.toFile().list();
				// A single leftover file under another name supplies the resume offset through its
				// size. An empty directory matches neither branch, so pos stays 0.
				if (list.length == 1) {
					pos = Files.size(dstDir.resolve(list[0]));
				} else if (list.length > 1) { // Just in case, cleanup extraneous
												// files.
					ps.log("nFiles=" + list.length);
					// With more than one file, every entry is deleted and pos stays 0, so the
					// download starts over.
					for (String fname : list) {
						Path f = dstDir.resolve(fname);
						ps.log("Delete: " + f);
						f.toFile().delete();
					}
				}
			}
			for (;;) {
				long tck = System.currentTimeMillis();
				FileUploadClient.DownloadResult dr = fileUploadClient.processOneDownloadStep(file,
						currentAtmPendingTask.tid, currentAtmPendingTask.aid, pos);
				long delta = System.currentTimeMillis() - tck;

				// dr.pos plus currentReadLen is the next offset to request. Once it reaches
				// dr.size the file is complete, and the loop exits before any throttling.
				dr.pos += dr.currentReadLen;
				if (dr.pos >= dr.size) {
					break;
				}

				pos = dr.pos;
				if (dr.percent > 0 && dr.percent <= 100) {
					// Keeps the transfer busy about dr.percent of the time: percent 25 and a 200
					// ms step give (75*200)/25 = 600 ms of sleep, and percent 100 gives 0. The
					// result is capped at 5000 ms, and the range check keeps percent 0 from
					// dividing by zero.
					long delay = (100 - dr.percent) * delta / dr.percent;
					if (delay > 0) {
						try {
							if (delay > 5000) {
								delay = 5000;
							}
							Thread.sleep(delay);
							logger.info("slept " + delay);
						} catch (Throwable t) {
							logger.error("sleep", t);
						}
					}
				}
			}
			CurrentAtmTaskState rs = fileUploadClient.validateHash(currentAtmPendingTask.tid,
					currentAtmPendingTask.aid, Utils.calcHash(file.toFile()), null);
			// The server must answer RUNNING for the hash of the complete file, otherwise the task
			// fails before anything is installed.
			if (!StringUtils.equals(rs.taskAtmStatus, "RUNNING")) {
				Utils.throwMessage("Bad task status after hash validation: " + rs.taskAtmStatus);
			}
			logger.error("Hash OK: " + file);
			prepareForUpdate(currentAtmPendingTask.tid, currentAtmPendingTask.aid, dstDir);
			int rc = EventLogParser.runInstall(ps, file);
			// Any return code other than the two listed finishes the task as COMPLETED and then
			// reboots. The two listed codes leave the task open for resumeProcessDownload after
			// restart.
			if (rc != 0x240005
					&& rc != 0xbc2 // reboot will be needed
			) {
				ps.finish(fileUploadClient, currentAtmPendingTask.tid, currentAtmPendingTask.aid, "COMPLETED");
				rebootAfterUpdate(currentAtmPendingTask.tid, currentAtmPendingTask.aid, dstDir);
				return;
			}
			// Persists the ids, the WINPATCH type and the KB name before the reboot, so they
			// survive it.
			ps.beforeReboot(currentAtmPendingTask.tid, currentAtmPendingTask.aid, "WINPATCH", currentAtmPendingTask.kb);
			fileUploadClient.statusReport(currentAtmPendingTask.tid, currentAtmPendingTask.aid, "RUNNING",
					"Before reboot");
			rebootAfterUpdate(currentAtmPendingTask.tid, currentAtmPendingTask.aid, dstDir);
			return;
		} catch (Throwable t) {
			ps.log(t.toString());
			ps.finish(fileUploadClient, currentAtmPendingTask.tid, currentAtmPendingTask.aid, "FAILED");
		}
	}

	/**
	 * If the journal command cannot even be started, the method returns without running
	 * checkupdate. A timeout on either command kills it and throws, and checkupdate must exit 0 or
	 * 100, otherwise the task fails in processDownload.
	 */
	void prepareForUpdate(int tid, int aid, Path workingDir) throws Exception {
		Runtime rt = Runtime.getRuntime();
		Process proc = null;
		try {
			proc = rt.exec("applctrl journal -" + "\" @005 [SJ] Winpatch Distribution " + tid + "-" + aid
					+ "#NL#\" -1", null, workingDir.toFile());
		} catch (Throwable t) {
			logger.error("Cannot run applctrl, ignore", t);
			return;
		}
		if (!proc.waitFor(10, TimeUnit.SECONDS)) {
			proc.destroyForcibly();
			Utils.throwMessage("write journal timed out");
		}
		logger.info("applctrl journal=" + proc.exitValue());
		proc = rt.exec("applctrl checkupdate 300", null, workingDir.toFile());
		if (!proc.waitFor(300 + 20, TimeUnit.SECONDS)) {
			proc.destroyForcibly();
			Utils.throwMessage("checkupdate timed out");
		}
		logger.info("applctrl checkupdate=" + proc.exitValue());
		if (proc.exitValue() != 0 && proc.exitValue() != 100) {
			Utils.throwMessage("checkupdate=" + proc.exitValue());
		}
	}

	/**
	 * Starts an immediate forced restart and waits up to 30 s for the command. It then sleeps
	 * 300000 ms, so it returns only if the machine is still up after five minutes.
	 */
	void rebootAfterUpdate(int tid, int aid, Path workingDir) throws Exception {
		Runtime rt = Runtime.getRuntime();
		logger.info("before shutdown /r /f /t 0");
		Process proc = rt.exec("shutdown /r /f /t 0", null, workingDir.toFile());
		if (!proc.waitFor(30, TimeUnit.SECONDS)) {
			logger.info("shutdown timed out");
		} else {
			logger.info("shutdown=" + proc.exitValue() + ". Sleep 5 min for reboot to complete.");
		}
		Thread.sleep(300000);
	}

	/**
	 * For COMPLETED, the saved KB name must be non-blank and EventLogParser must report it
	 * installed. Any Throwable gives FAILED.
	 */
	public void resumeProcessDownload(final CurrentAtmPendingTask currentAtmPendingTask) {
		try {
			if (StringUtils.isBlank(currentAtmPendingTask.kb)) {
				Utils.throwMessage("Empty fname after restart");
			}
			if (!EventLogParser.verifyKbAlreadyInstalled(ps, currentAtmPendingTask.kb)) {
				Utils.throwMessage("KB not installed after restart");
			}
			ps.finish(fileUploadClient, currentAtmPendingTask.tid, currentAtmPendingTask.aid, "COMPLETED");
		} catch (Throwable t) {
			ps.log(t.toString());
			ps.finish(fileUploadClient, currentAtmPendingTask.tid, currentAtmPendingTask.aid, "FAILED");
		}
	}

	/**
	 * processDownload handles its own failures, so this catch mostly covers the first status
	 * report and the install check.
	 */
	public void process(final CurrentAtmPendingTask currentAtmPendingTask, final int segmentSize, final int percent) {
		try {
			fileUploadClient.statusReport(currentAtmPendingTask.tid, currentAtmPendingTask.aid, "RUNNING", "UPDATE");
			if (EventLogParser.verifyKbAlreadyInstalled(ps, currentAtmPendingTask.kb)) {
				ps.log("KB already installed, no action needed");
				ps.finish(fileUploadClient, currentAtmPendingTask.tid, currentAtmPendingTask.aid, "COMPLETED");
				return;
			}
			processDownload(currentAtmPendingTask, segmentSize, percent);
		} catch (Throwable t) {
			ps.log(t.toString());
			ps.finish(fileUploadClient, currentAtmPendingTask.tid, currentAtmPendingTask.aid, "FAILED");
		}
	}

	/**
	 * Runs processDownload by hand for fixed task ids and a fixed package name, with 10000 ms
	 * connect and read timeouts.
	 */
	public static void main(String[] args) throws Exception {
		Application.initAllDirs();
		HttpClientSettings settings = new HttpClientSettings();
		settings.setEndpoint("https://dev.host.example/");
		settings.setTo(new HttpClientSettings.To());
		settings.getTo().setConnect(10000);
		settings.getTo().setRead(10000);
		FileUploadClient fu = new FileUploadClient(settings);
		ProcessWindowsPatch patch = new ProcessWindowsPatch(new PersistantStateAndLog(Application.startedFromDir.toPath()), fu);
		CurrentAtmPendingTask currentAtmPendingTask = new CurrentAtmPendingTask();
		currentAtmPendingTask.aid = 25;
		currentAtmPendingTask.tid = 1;
		currentAtmPendingTask.kb = "windows10.0-kb5008880-x64-ndp48_616c27232f47a73c2a6ba6c87a2d133853f01f03.msu";
		patch.processDownload(currentAtmPendingTask, 10000, 100);
	}
}

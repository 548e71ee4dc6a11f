/*
 * Downloads an update archive step by step, resuming from a partial file kept in the "download"
 * directory, then installs it and reboots. processDownload loops over processOneDownloadStep with
 * throttling based on the server's percent. At full size it asks the server to validate the hash.
 * If the server keeps the task RUNNING, it extracts one batch file to a fixed location and moves
 * the archive beside it. It then runs prepareForUpdate, saves state with ps.beforeReboot and calls
 * rebootAfterUpdate. Errors mark the task FAILED, and the download directory is deleted afterwards
 * unless the hash check returned early. After the reboot, resumeProcessDownload reports COMPLETED.
 */
package com.ixvavio.fm;

import com.ixvavio.Application;
import com.ixvavio.http.FileUploadClient;
import com.ixvavio.http.HttpClientSettings;
import com.ixvavio.http.Utils;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ProcessUpdate {
    private final Logger logger = Logger.getLogger(getClass());
    private FileUploadClient fileUploadClient;
    private PersistantStateAndLog ps;

    public ProcessUpdate(PersistantStateAndLog ps, FileUploadClient fileUploadClient) {
        this.fileUploadClient = fileUploadClient;
        this.ps = ps;
    }

    /**
     * The tid prefix keeps a partial file from another task from being resumed. statusReport sits
     * outside the try, so its failure reaches the caller instead of marking the task FAILED.
     */
    public void processDownload(int tid, int aid, int segmentSize, int percent) throws Exception {

        String zipNameBase = "$update$.zip";
        String zipNameWithTid = tid + "." + zipNameBase;
        logger.info("processDownload");

        fileUploadClient.statusReport(tid, aid, "RUNNING", "UPDATE");

        Path dstDir = Application.startedFromDir.toPath().resolve("download");

        try {
            Path file = dstDir.resolve(zipNameWithTid);

            int pos = 0;

            if (!Files.exists(dstDir)) {
                Files.createDirectories(dstDir);
            } else {
                // A partial file for this tid resumes at its current size. Otherwise the directory
                // is cleared before starting from zero.
                if (Files.exists(file)) {
                    pos = (int)Files.size(file);
                    ps.log("Resuming at pos=" + pos + ": " + file);
                } else {
                    String[]list = dstDir.toFile().list();
                    ps.log("nFiles="+list.length);
                    for (String fname : list) {
                        Path f = dstDir.resolve(fname);
                        ps.log("Delete: "+f);
                        f.toFile().delete();
                    }
                }
            }

            for (; ; ) {
                long tck = System.currentTimeMillis();
                // The time the step took feeds the throttle delay below.
                FileUploadClient.DownloadResult dr = fileUploadClient.processOneDownloadStep(file, tid, aid, pos);
                long delta = System.currentTimeMillis() - tck;

                // dr.pos is moved forward by the bytes read in this step; reaching dr.size means
                // the whole archive is on disk.
                dr.pos += dr.currentReadLen;

                if (dr.pos >= dr.size) {
                    CurrentAtmTaskState rs = fileUploadClient.validateHash(tid, aid, Utils.calcHash(file.toFile()), null);
                    // Any status other than RUNNING ends the task here. This return skips
                    // installation and the final deletion of the download directory.
                    if (!StringUtils.equals(rs.taskAtmStatus, "RUNNING")) {
                        logger.error("UPDATE failed");
                        return;
                    }

                    logger.error("Hash OK: " + file);
                    boolean copiedBatFile = false;
                    String batName = "startupproj.bat";
                    Path batDst = Paths.get("C:\\ProFlex4\\Base\\bin\\", batName);
                    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file.toFile()))) {
                        // Only entries whose file name is startupproj.bat (any case, at any path
                        // in the archive) are written, always to the fixed bin directory. Other
                        // entries are skipped, and newFile is used only for its name. If several
                        // entries match, the last one wins.
                        for (ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
                            try {
                                Path newFile = Paths.get(Application.rootDir.toString(), zipEntry.getName());
                                if (zipEntry.isDirectory()) {
                                    continue;
                                }
                                if (StringUtils.equalsIgnoreCase(newFile.getFileName().toString(), batName)) {
                                    if (Files.exists(batDst)) {
                                        logger.info("Found, overwrite " + batDst);
                                    } else {
                                        logger.info("Not found, copy " + batDst);
                                        Path dir = batDst.getParent();
                                        if (! Files.exists(dir)) {
                                            Files.createDirectories(dir);
                                        }
                                    }
                                    Files.copy(zis, batDst, StandardCopyOption.REPLACE_EXISTING);
                                    copiedBatFile = true;
                                }
                            } finally {
                                // closeEntry runs in finally so the next getNextEntry starts at an
                                // entry boundary, even after continue.
                                zis.closeEntry();
                            }
                        }
                    }

                    if (!copiedBatFile)
                        logger.info("ZIP did not contain " + batName);


                    Path zipDst = Paths.get("C:\\ProFlex4\\Base\\", zipNameBase);
                    if (Files.exists(zipDst)) {
                        logger.info("ZIP already exists, replace  " + zipDst);
                    } else {
                        logger.info("ZIP copy to " + zipDst);
                    }

                    // The archive is moved, not copied, so the later directory cleanup does not
                    // touch it. An earlier archive at zipDst is replaced.
                    Files.move(file, zipDst,
                            StandardCopyOption.REPLACE_EXISTING);

                    // Journal and update check must succeed before state is saved and the machine
                    // restarts. An exception here goes to the catch below and marks the task
                    // FAILED without a reboot.
                    prepareForUpdate(tid, aid, dstDir);
                    ps.beforeReboot(tid, aid, "UPDATE", null);
                    fileUploadClient.statusReport(tid, aid, "RUNNING", "Before reboot");
                    rebootAfterUpdate(tid, aid, dstDir);
                    break;
                }

                pos = dr.pos;
                // The sleep stretches each step so downloading takes about percent of wall time:
                // delay = (100 - percent) * delta / percent. With percent 25 and a 400 ms step,
                // the delay is 75 * 400 / 25 = 1200 ms. Percent 100 gives no sleep, and the delay
                // is capped at 5000 ms.
                if (dr.percent > 0 && dr.percent <= 100) {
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
        } catch (Throwable t) {
            ps.log(t.toString());
            ps.finish(fileUploadClient, tid, aid, "FAILED");
        }

        // Cleanup errors are ignored, so they cannot change the reported task status.
        try {
            FileUtils.deleteDirectory(dstDir.toFile());
        } catch (Throwable x) {

        }
    }


    /**
     * Writes a journal line for this tid and aid through applctrl with a 10-second limit. Then
     * runs "checkupdate 300" with a 320-second limit. Exit codes 0 and 100 pass; any other exit
     * code, or a timeout, throws.
     */
    void prepareForUpdate(int tid, int aid, Path workingDir) throws Exception {
        Runtime rt = Runtime.getRuntime();
        Process proc = rt.exec("applctrl journal -\" @005 [SJ] File Distribution " + tid + "-" + aid + "#NL#\" -1", null, workingDir.toFile());

        if (!proc.waitFor(10, TimeUnit.SECONDS)) {
            proc.destroyForcibly();
            Utils.throwMessage("write journal timed out");
        }

        logger.info("applctrl journal=" + proc.exitValue());

        proc = rt.exec("applctrl checkupdate 300", null, workingDir.toFile());

        if (!proc.waitFor(320, TimeUnit.SECONDS)) {
            proc.destroyForcibly();
            Utils.throwMessage("checkupdate timed out");
        }

        logger.info("applctrl checkupdate=" + proc.exitValue());
        if (proc.exitValue() != 0 && proc.exitValue() != 100) {
            Utils.throwMessage("checkupdate=" + proc.exitValue());
        }
    }

    /**
     * Requests an immediate forced restart. A shutdown command that hangs is only logged. The
     * 300-second sleep keeps the task from continuing while the machine goes down.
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

        Thread.sleep(300 * 1000);
    }

    /**
     * Manual run harness: 10-second connect and read timeouts, then a download for tid 50, aid 6
     * with segmentSize 10000 and percent 100.
     */
    public static void main(String[] args) throws Exception {
        Application.initAllDirs();

        HttpClientSettings settings = new HttpClientSettings();
        settings.setEndpoint("https://dev.fleet.example/");
        settings.setTo(new HttpClientSettings.To());
        settings.getTo().setConnect(10 * 1000);
        settings.getTo().setRead(10 * 1000);

        FileUploadClient fu = new FileUploadClient(settings);
        ProcessUpdate updater = new ProcessUpdate(new PersistantStateAndLog(Application.startedFromDir.toPath()), fu);
        updater.processDownload(50, 6, 10000, 100);
    }

    /**
     * Runs after the restart that processDownload triggers and reports COMPLETED without further
     * checks. segmentSize and percent are ignored.
     */
    public void resumeProcessDownload(Integer tid, Integer aid, int segmentSize, int percent) {
        ps.finish(fileUploadClient, tid, aid, "COMPLETED");
    }
}

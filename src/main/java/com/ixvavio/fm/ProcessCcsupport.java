/*
 * Runs a diagnostics-collecting program found under a fixed install directory and uploads the zip
 * it produces to the server in gzip-compressed segments. processUpload reports RUNNING and empties
 * the "upload" work directory. It then locates the program with findCcsupport and runs it with
 * that directory as its working directory, appending its output to the task log. In "all" mode,
 * packCcsupports combines several outputs into one zip. The upload loop moves forward by the
 * offset the server returns and then asks the server to validate the file hash. Every path through
 * processUpload ends in ps.finish with COMPLETED or FAILED.
 */
package com.ixvavio.fm;

import com.ixvavio.Application;
import com.ixvavio.http.FileUploadClient;
import com.ixvavio.http.HttpClientSettings;
import com.ixvavio.http.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ProcessCcsupport {
    private final Logger logger = Logger.getLogger(getClass());

    private FileUploadClient fileUploadClient;
    private String atmId;
    private PersistantStateAndLog ps;

    public ProcessCcsupport(PersistantStateAndLog ps, FileUploadClient fileUploadClient, String atmId) {
        this.ps = ps;
        this.fileUploadClient = fileUploadClient;
        this.atmId = atmId;
    }

    /**
     * Walks startDir at most three levels deep and returns the first regular file named ccsupport
     * with extension exe, com, bat or cmd (any case), or null if none matches. With several
     * matches, the winner depends on the order of the file system walk.
     */
    public static Path findCcsupport(String startDir) throws IOException {
        return Files.find(Paths.get(startDir), 3, (filePath, fileAttr) -> {
                    if (!fileAttr.isRegularFile())
                        return false;
                    // StringUtils.split drops empty tokens, so "ccsupport.exe" gives two parts
                    // while "ccsupport.old.exe" gives three and is rejected.
                    String nameParts[] = StringUtils.split(filePath.getFileName().toString(), ".");
                    if (nameParts.length != 2)
                        return false;

                    if (!StringUtils.equalsIgnoreCase(nameParts[0], "ccsupport"))
                        return false;

                    if (!StringUtils.equalsAnyIgnoreCase(nameParts[1], "exe", "com", "bat", "cmd"))
                        return false;
                    return true;
                }
        ).findFirst().orElse(null);
    }

    /**
     * segmentSize is the buffer size and so the most raw bytes sent per segment before
     * compression. Nothing escapes this method; any Throwable ends the task as FAILED.
     */
    public void processUpload(int tid, int aid, int segmentSize, int percent, boolean all) {
        String taskName = all ? "CCSUPPORTALL" : "CCSUPPORT";
        long offset = 0;
        byte[] buffer = new byte[segmentSize];
        Path dstDir = null;

        try {
            fileUploadClient.statusReport(tid, aid, "RUNNING", taskName);

            dstDir = Application.startedFromDir.toPath().resolve("upload");

            // Leftovers from an earlier run are removed so the "all" listing below sees only this
            // run's output. File.delete does not recurse, so a non-empty subdirectory stays.
            if (!Files.exists(dstDir)) {
                Files.createDirectories(dstDir);
            } else {
                String[] list = dstDir.toFile().list();
                if (list.length > 0) {
                    logger.info("nFiles=" + list.length);
                    for (String fname : list) {
                        Path f = dstDir.resolve(fname);
                        logger.info("Delete: " + f);
                        f.toFile().delete();
                    }
                }
            }

            String proflexDir = "c:\\ProFlex4";
            Path pathCcsupport = findCcsupport(proflexDir);
            if (pathCcsupport == null)
                Utils.throwMessage("ccsupport not found at: " + proflexDir);

            String pathCcsupportString = pathCcsupport.toString();
            ps.log("found: " + pathCcsupportString);

            String cmdCcsupport;

            // Batch and cmd scripts are started through "cmd /c". Exe and com files are started
            // directly.
            if (!StringUtils.endsWithIgnoreCase(pathCcsupportString, ".exe") &&
                    !StringUtils.endsWithIgnoreCase(pathCcsupportString, ".com"))
                cmdCcsupport = "cmd /c " + pathCcsupportString;
            else
                cmdCcsupport = pathCcsupportString;

            ps.log("running: " + cmdCcsupport);
            // output and error stream go straight to the task log, so the timeout below applies
            Process proc = new ProcessBuilder(StringUtils.split(cmdCcsupport)).directory(dstDir.toFile()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(ps.resolve(PersistantStateAndLog.fnameLog).toFile())).start();

            // If the program has not ended within 30 minutes, it is killed and the task fails.
            if (!proc.waitFor(30, TimeUnit.MINUTES)) {
                proc.destroyForcibly();
                Utils.throwMessage("ccsupport timed out");
            }

            Path filePath = null;

            // A lone ccsupport.zip is uploaded as it is. Any other output (several files, or one
            // file with another name) is zipped into a temp archive, so exactly one archive is
            // sent.
            if (all) {
                File[] files = dstDir.toFile().listFiles();
                if (files == null || files.length == 0)
                    Utils.throwMessage(taskName + " completed, but files not created");

                if (files.length == 1 && StringUtils.equals(files[0].getName(), "ccsupport.zip")) {
                    logger.info(taskName + ": single ccsupport.zip file produced");
                } else {
                    // The temp zip is created after the listing, so it is not in files and is
                    // never packed into itself.
                    filePath = Files.createTempFile(dstDir, "ccsupport", ".zip");
                    packCcsupports(files, filePath);
                }
            }

            // Outside "all" mode, the program is expected to have written ccsupport.zip into the
            // working directory.
            if (filePath == null)
                filePath = dstDir.resolve("ccsupport.zip");

            if (!Files.exists(filePath))
                Utils.throwMessage(taskName + ": completed, but single file not created");

            // The name is fixed once, so every segment and the final hash check refer to the same
            // server file, e.g. "ccsupport_all_ATM001_" plus the timestamp plus ".zip".
            String serverFileName = "ccsupport_" + (all ? "all_" : "") + atmId + "_" + Utils.makeDateTime() + ".zip";
            int errCnt = 0;

            // Each pass reopens the file, reads up to segmentSize bytes at offset, gzips them and
            // uploads them. If the server answers with offset plus bytes sent, a 25000-byte file
            // with segmentSize 10000 goes up at offsets 0, 10000 and 20000.
            for (; ; ) {
                step:
                {
                    long delta;
                    try (RandomAccessFile source = new RandomAccessFile(filePath.toFile(), "r")) {
                        source.seek(offset);
                        int len = source.read(buffer);
                        // This unlabeled break leaves the whole for loop (end of file reached),
                        // not just the labeled block.
                        if (len <= 0)
                            break;

                        try {
                            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                                // The gzip stream is closed before toByteArray so its trailer is
                                // included in the bytes sent.
                                try (GZIPOutputStream gos = new GZIPOutputStream(os)) {
                                    gos.write(buffer, 0, len);
                                }

                                long tsStart = System.currentTimeMillis();
                                CurrentAtmTaskState rs = fileUploadClient.fleetManagementUpload(tid, aid, offset, os.toByteArray(), serverFileName);
                                delta = System.currentTimeMillis() - tsStart;

                                // The server must move the offset forward; a non-advancing offset
                                // would resend the same segment forever, so it is treated as an
                                // error.
                                if (rs.offset <= offset)
                                    Utils.throwMessage("Offset old=" + offset + " new=" + rs.offset);

                                offset = rs.offset;
                                errCnt = 0;
                            }
                        } catch (Exception ex) {
                            // A failed segment is retried at the same offset, skipping the sleep.
                            // errCnt counts consecutive failures and resets on success, so the
                            // third failure in a row aborts the task.
                            if (errCnt >= 2)
                                Utils.throwMessage("upload failed ", ex);
                            errCnt++;
                            break step;
                        }
                    }

                    // throttle the next segment by the time the last upload took, at most 5 s
                    if (delta > 5000)
                        delta = 5000;

                    // delta is only assigned after a successful upload, and only that path reaches
                    // the sleep.
                    Thread.sleep(delta);
                }
            }

            // The hash is computed over the uncompressed local file and checked against the same
            // serverFileName.
            fileUploadClient.validateHash(tid, aid, Utils.calcHash(filePath.toFile()), serverFileName);

            ps.log(taskName + " completed OK");
            ps.finish(fileUploadClient, tid, aid, "COMPLETED");
        } catch (Throwable t) {
            logger.error("failed", t);
            ps.log(taskName + " failed " + t);
            ps.finish(fileUploadClient, tid, aid, "FAILED");
        }
    }


    /**
     * Stores each regular file as a flat entry under its bare name. Directories are skipped, not
     * recursed into.
     */
    public void packCcsupports(File[] files, Path zip) throws Exception {
        try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (File f : files) {
                if (f.isDirectory())
                    continue;
                ZipEntry zipEntry = new ZipEntry(f.getName());
                zs.putNextEntry(zipEntry);
                Files.copy(f.toPath(), zs);
                zs.closeEntry();
            }
        }
    }

    /**
     * All parameters are ignored; an upload cut off by a reboot is not continued but reported as
     * FAILED.
     */
    public void resumeProcessUpload(Integer tid, Integer aid, int segmentSize, int percent, boolean all) {
        ps.log("Failed because of reboot");
        ps.finish(fileUploadClient, tid, aid, "FAILED");
    }

    /**
     * Manual run harness: 10-second connect and read timeouts, then an "all" upload for tid 1, aid
     * 15 with 10000-byte segments.
     */
    public static void main(String[] args) throws Exception {

        HttpClientSettings settings = new HttpClientSettings();
        settings.setEndpoint("https://dev.fleet.example/um");
        settings.setTo(new HttpClientSettings.To());
        settings.getTo().setConnect(10 * 1000);
        settings.getTo().setRead(10 * 1000);

        Application.initAllDirs();
        FileUploadClient fu = new FileUploadClient(settings);
        ProcessCcsupport uploader = new ProcessCcsupport(new PersistantStateAndLog(Application.startedFromDir.toPath()), fu, "ATM001");
        uploader.processUpload(1, 15, 10000, 100, true);
    }
}

/*
 * Keeps a task's state across restarts in a properties file and gathers its progress in a log
 * file, both in one base directory. beforeReboot writes tid, aid, kind and kb; the constructor
 * loads that file, and getCurrentAtmPendingTask turns it back into a task. The log methods append
 * text, bytes or a stream to the log file. finish sends the gathered log with a status to the
 * server and then deletes both files, so a finished task is not resumed. File errors are logged
 * and swallowed, not thrown.
 */
package com.ixvavio.fm;

import com.ixvavio.http.FileUploadClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PersistantStateAndLog
{
    public  static final String fnameProperties   = "task.properties";

    public  static final String fnameLog          = "log.txt";

    private Path baseDir;
    /**
     * Loaded once in the constructor; later writes by beforeReboot are not read back into it.
     */
    private Properties prop;

    private Logger logger = Logger.getLogger(getClass());

    PersistantStateAndLog(Path baseDir)
    {
        this.baseDir = baseDir;
        initProperties();
    }

    private void initProperties()
    {
        prop = new Properties();

        // A missing file is the normal no-task case: the error is only logged and prop stays
        // empty.
        try (InputStream is=Files.newInputStream(baseDir.resolve(fnameProperties), StandardOpenOption.READ)) {
            prop.load(is);
        } catch (Throwable t) {
            logger.info(t.getMessage()); // i/o error
        }
    }

    /**
     * Each call opens, appends to and closes the file, so lines written before a crash or reboot
     * are kept; each line ends with CRLF.
     */
    public void log(String s)
    {
        logger.info(s);
        try (OutputStream os=Files.newOutputStream(baseDir.resolve(fnameLog), StandardOpenOption.APPEND, StandardOpenOption.CREATE)) {
            os.write(s.getBytes(StandardCharsets.UTF_8));
            os.write("\r\n".getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            logger.info(t.getMessage());
        }
    }

    /**
     * Bytes are written as given, with no line ending added.
     */
    public void log(byte[] b)
    {
        try (OutputStream os=Files.newOutputStream(baseDir.resolve(fnameLog), StandardOpenOption.APPEND, StandardOpenOption.CREATE)) {
            os.write(b);
        } catch (Throwable t) {
            logger.info(t.getMessage());
        }
    }

    /**
     * Copies to end of stream; closing the stream is left to the caller.
     */
    public void log(InputStream is)
    {
        try (OutputStream os=Files.newOutputStream(baseDir.resolve(fnameLog), StandardOpenOption.APPEND, StandardOpenOption.CREATE)) {
            IOUtils.copy(is, os);
        } catch (Throwable t) {
            logger.info(t.getMessage());
        }
    }

    /**
     * Returns null when aid or tid is missing or not a number, since parseInt throws in both
     * cases; taskKind and kb may be null.
     */
    public CurrentAtmPendingTask getCurrentAtmPendingTask()
    {
        try {
            CurrentAtmPendingTask res = new CurrentAtmPendingTask();
            res.aid  = Integer.parseInt(prop.getProperty("aid"));
            res.taskKind = prop.getProperty("taskKind");
            res.tid  = Integer.parseInt(prop.getProperty("tid"));
            res.kb   = prop.getProperty("kb");
            if (res.aid <= 0 || res.tid <= 0) {
                // ok
            }
            return res;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads the whole log as UTF-8 (empty if it is absent or unreadable), reports it with the
     * status, then deletes the log and state files; if the report call throws, both files are
     * kept.
     */
    public void finish(FileUploadClient fileUploadClient, int tid, int aid, String status)
    {
        try {
            String log = "";
            Path path = baseDir.resolve(fnameLog);
            try {
                if (Files.exists(path)) {
                    log = new String(Files.readAllBytes(baseDir.resolve(fnameLog)), StandardCharsets.UTF_8);
                }
            } catch (Throwable t) {
                logger.info(fnameLog, t);
            }

            fileUploadClient.statusReport(tid, aid, status, log);

            Files.deleteIfExists(path);
            Files.deleteIfExists(baseDir.resolve(fnameProperties));
        } catch (Throwable t) {
            logger.info("", t);
        }
    }

    public Path resolve(String fname)
    {
        return baseDir.resolve(fname);
    }

    /**
     * Saves the task so the next start can resume it; the file is truncated and rewritten, a null
     * kb name is stored as empty, and the header comment is the current time.
     */
    public void beforeReboot(int tid, int aid, String task, String fname)
    {
        Properties p = new Properties();
        p.setProperty("aid", Integer.toString(aid));
        p.setProperty("tid", Integer.toString(tid));
        p.setProperty("taskKind", task);
        p.setProperty("kb", StringUtils.trimToEmpty(fname));
        try (OutputStream os=Files.newOutputStream(baseDir.resolve(fnameProperties), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            p.store(os, new Date().toString());
        } catch (Throwable t) {
            logger.info("", t);
        }
    }
}

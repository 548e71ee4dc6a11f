/*
 * Runs the device-side task loop. At start it resumes any task saved in the local state file
 * before a restart, then polls the server forever for the next pending task for this country and
 * device id and hands it, by kind, to a handler. One PersistantStateAndLog instance is shared by
 * all handlers, so they use the same state and log files. Upload, update and unrecognised kinds
 * query again right after a 5-second pause. WINPATCH, an empty kind or any thrown error ends the
 * burst and waits 60 seconds before the next poll.
 */
package com.ixvavio.fm;

import com.ixvavio.Application;
import com.ixvavio.http.FileUploadClient;
import com.ixvavio.http.HttpClientSettings;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CommandProcessor implements Runnable
{
    private Logger logger = Logger.getLogger(getClass());

    /**
     * Supplies the upload client, country and device id that are read on every poll.
     */
    private Application app;

    public CommandProcessor(Application app)
    {
        this.app = app;
    }

    @Override
    public void run()
    {
        CurrentAtmPendingTask rs = null;

        // Reads task.properties from the start directory once; the same instance goes to every
        // handler, so they share the state and log files.
        final PersistantStateAndLog ps = new PersistantStateAndLog(Application.startedFromDir.toPath());

        try {
            // Null when no task was saved or its aid or tid cannot be parsed, so a fresh start
            // skips the resume step.
            rs = ps.getCurrentAtmPendingTask();
            if (rs != null) {
                // Kinds match ignoring case and surrounding spaces; a missing kind becomes empty
                // and falls into the do-nothing case.
                switch (StringUtils.trimToEmpty(rs.taskKind).toUpperCase()) {
                case "CCSUPPORT": {
                    ProcessCcsupport p = new ProcessCcsupport(ps, app.fileUploadClient, app.atmId);
                    // Resume variants continue a task interrupted by a restart; the numeric
                    // arguments are passed through to the handler as given.
                    p.resumeProcessUpload(rs.tid, rs.aid, 100000, 100, false);
                    Thread.sleep(5000);
                } break;
                case "CCSUPPORTALL": {
                    ProcessCcsupport p = new ProcessCcsupport(ps, app.fileUploadClient, app.atmId);
                    p.resumeProcessUpload(rs.tid, rs.aid, 100000, 100, true);
                    Thread.sleep(5000);
                } break;
                case "UPDATE": {
                    ProcessUpdate p = new ProcessUpdate(ps, app.fileUploadClient);
                    p.resumeProcessDownload(rs.tid, rs.aid, 100000, 100);
                    Thread.sleep(5000);
                } break;
                case "WINPATCH": {
                    ProcessWindowsPatch p = new ProcessWindowsPatch(ps, app.fileUploadClient);
                    // WINPATCH resume takes the whole saved record, which also carries the kb file
                    // name.
                    p.resumeProcessDownload(rs);
                    Thread.sleep(5000);
                    break;
                }
                case "": {
                    // do nothing
                } break;
                default: {
                    // unknown
                    ProcessUnknown p = new ProcessUnknown(ps, app.fileUploadClient);
                    p.resumeProcessUpload(rs.tid, rs.aid);
                    Thread.sleep(5000);
                    break;
                }
                }
            }
        } catch (Throwable t) {
            // Any failure in the resume step, including an interrupted sleep, is only logged, so
            // polling still starts.
            logger.error("", t);
        }

        //noinspection InfiniteLoopStatement
        for (;;) {
            // An exception anywhere in the inner loop drops to the 60-second wait below and
            // polling starts over, so one failing task does not stop the processor.
            try {
                // most tasks query the next one right away; WINPATCH and idle wait for the poll interval
                for (;;) {
                    rs = app.fileUploadClient.queryCurrentAtmPendingTask(app.country, app.atmId);
                    switch (StringUtils.trimToEmpty(rs.taskKind).toUpperCase()) {
                    case "CCSUPPORT": {
                        ProcessCcsupport p = new ProcessCcsupport(ps, app.fileUploadClient, app.atmId);
                        p.processUpload(rs.tid, rs.aid, 100000, 100, false);
                        Thread.sleep(5000);
                    } continue;
                    case "CCSUPPORTALL": {
                        ProcessCcsupport p = new ProcessCcsupport(ps, app.fileUploadClient, app.atmId);
                        p.processUpload(rs.tid, rs.aid, 100000, 100, true);
                        Thread.sleep(5000);
                    } continue;
                    case "UPDATE": {
                        ProcessUpdate p = new ProcessUpdate(ps, app.fileUploadClient);
                        p.processDownload(rs.tid, rs.aid, 100000, 100);
                        Thread.sleep(5000);
                    } continue;
                    case "WINPATCH": {
                        ProcessWindowsPatch p = new ProcessWindowsPatch(ps, app.fileUploadClient);
                        p.process(rs, 100000, 100);
                        Thread.sleep(5000);
                        break;
                    }
                    case "": {
                        // do nothing
                    } break;
                    // Unrecognised kinds still go to a generic handler with tid and aid, and
                    // polling then goes on at once.
                    default: {
                        // unknown
                        ProcessUnknown p = new ProcessUnknown(ps, app.fileUploadClient);
                        p.processUpload(rs.tid, rs.aid, 100000, 100);
                        Thread.sleep(5000);
                        continue;
                    }
                    }
                    // Reached only after WINPATCH or an empty kind; it leaves the polling burst so
                    // the 60-second sleep runs.
                    break;
                }
            } catch (Throwable t) {
                logger.error("", t);
            }

            try {
                // An interrupt here is ignored and the loop simply polls again.
                Thread.sleep(60 * 1000);
            } catch (Throwable t) {
                // do nothing
            }
        }
    }

    /**
     * Manual entry point with fixed settings: connect and read timeouts of 10000 each, country AT
     * and device AT0002; it runs the loop on the calling thread, so it never returns.
     */
    public static void main(String[] args) throws Exception
    {
        HttpClientSettings settings = new HttpClientSettings();
        settings.setEndpoint("https://dev.fleet.example");
        settings.setHost("localhost");
        settings.setTo(new HttpClientSettings.To());
        settings.getTo().setConnect(10000);
        settings.getTo().setRead(10000);

        // Directories are initialised before the processor is built and run.
        Application.initAllDirs();

        Application app = new Application();
        app.country = "AT";
        app.atmId   = "AT0002";
        app.fileUploadClient = new FileUploadClient(settings);

        CommandProcessor cmd = new CommandProcessor(app);
        cmd.run();
    }

}

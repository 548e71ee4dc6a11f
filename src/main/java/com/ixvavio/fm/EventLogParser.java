/*
 * Checks for and installs Windows update packages by running command-line tools and reading their
 * output. The KB identifier comes from a package file name, and systeminfo output is scanned to
 * see whether that KB is installed. wusa installs the package quietly without a restart and writes
 * an event log next to it, which PowerShell then dumps into the task log. runInstall checks both
 * before and after installing, so an installed KB returns early, and a KB still missing afterwards
 * either returns a reboot-related code or throws.
 */
package com.ixvavio.fm;

import com.ixvavio.Application;
import com.ixvavio.http.FileUploadClient;
import com.ixvavio.http.HttpClientSettings;
import com.ixvavio.http.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EventLogParser
{
    private static Logger logger = Logger.getLogger(EventLogParser.class);

    private FileUploadClient fileUploadClient;

    public EventLogParser(FileUploadClient fileUploadClient)
    {
        this.fileUploadClient = fileUploadClient;
    }


    /**
     * Runs systeminfo, copies every output line to the task log and reports whether any
     * whitespace-separated token equals the KB name, ignoring case. Reading goes on after a match,
     * so the full output is logged and the stream is drained before waitFor.
     */
    private static boolean verifyKbInstalled(PersistantStateAndLog ps, String kb) throws Exception {
        String command = "systeminfo";
        ps.log("=== Starting: " + command);
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec(command);
        boolean found = false;
        try(InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader r = new BufferedReader(isr);)
        {
            for (String s = r.readLine(); s != null; s = r.readLine()) {
                ps.log(StringUtils.stripEnd(s, null));
                if (!found) {
                    // Whole-token matching avoids substring hits; for example, KB500888 does not
                    // match a line that contains KB5008880.
                    for (String s0 : StringUtils.split(s)) {
                        if (StringUtils.equalsIgnoreCase(s0, kb)) {
                            logger.info("FOUND: " + s);
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        // The exit code is only logged; the result depends only on the matched output.
        p.waitFor();
        ps.log("=== Completed: 0x" + Integer.toHexString(p.exitValue()));
        return found;
    }

    /**
     * Returns the KB names listed under the hotfix header of systeminfo, in output order, or an
     * empty list if the header never appears; output goes to log4j only, not to the task log.
     */
    public static List<String> getKbList() throws Exception
    {
        List<String> res = new ArrayList<>();

        String command = "systeminfo";
        logger.info("=== Starting: " + command);
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec(command);

        // Matches a trimmed header such as 'Hotfix(s): 3 Hotfix(s) Installed.'; the count in it is
        // not used.
        Pattern pHeader = Pattern.compile("Hotfix\\(s\\):\\s+(\\d+)\\s+Hotfix\\(s\\)\\s+Installed.");
        // KB lines look like '[01]: KB5008880'; only exactly seven digits after KB are accepted,
        // so a line with any other length ends the collection.
        Pattern pKbLine = Pattern.compile("\\[(\\d+)\\]: (KB\\d{7})");

        // find header, then collect KB lines until the first non-matching line
        boolean found = false;
        boolean done = false;
        try(InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader r = new BufferedReader(isr);)
        {
            for (String s = r.readLine(); s != null; s = r.readLine()) {
                String s1 = StringUtils.stripEnd(s, null);
                logger.info(s1);
                if (!done) {
                    if (!found) {
                        Matcher m = pHeader.matcher(StringUtils.trim(s1));
                        if (m.matches()) {
                            found = true;
                        }
                    } else {
                        Matcher m = pKbLine.matcher(StringUtils.trim(s1));
                        if (m.matches()) {
                            res.add(m.group(2));
                        } else {
                            // Once done, later lines are still read and logged but no more KBs are
                            // added.
                            done = true;
                        }
                    }
                }
            }
        }
        p.waitFor();
        logger.info("=== Completed: 0x" + Integer.toHexString(p.exitValue()));

        return res;
    }

    /**
     * Splits the upper-cased name on dash, comma, dot, space and both slashes and returns the
     * first part that is KB followed by five to nine digits, or null. For example,
     * windows10.0-kb5008880-x64-ndp48_... splits into WINDOWS10, 0, KB5008880, ... and gives
     * KB5008880.
     */
    public static String kbFromFileName(String fileName)
{
    for (String s : StringUtils.split(StringUtils.trimToEmpty(fileName).toUpperCase(), "-,. /\\")) {
        if (s.matches("KB\\d{5,9}"))
            return s;
    }
    return null;
}

    /**
     * Takes the KB from the file name, failing through Utils.throwMessage when none is found, and
     * returns whether systeminfo lists it; only a positive result is logged.
     */
    public static boolean verifyKbAlreadyInstalled(PersistantStateAndLog ps, String kbFileName) throws Exception
    {
        String kbName = kbFromFileName(kbFileName);
        if (StringUtils.isBlank(kbName))
            Utils.throwMessage("Cannot determine KB from: " + kbFileName);

        if (verifyKbInstalled(ps, kbName)) {
            ps.log("=== KB installed: " + kbName);
            return true;
        }
        return false;
    }

    /**
     * Returns the wusa exit code, or 0x240006 without running wusa when the KB is already listed.
     */
    public static int runInstall(PersistantStateAndLog ps, Path kb) throws Exception {
        String kbName = kbFromFileName(kb.getFileName().toString());
        if (StringUtils.isBlank(kbName))
            Utils.throwMessage("Cannot determine KB from: " + kb);

        if (verifyKbInstalled(ps, kbName)) {
            ps.log("=== Already installed: " + kbName);
            return 0x240006; // result code for an already installed update
        }

        // These checks come after the installed check, so an already installed KB returns even if
        // the file is gone.
        if (!Files.exists(kb))        Utils.throwMessage("Not found: "     + kb);
        if (Files.isDirectory(kb))
            Utils.throwMessage("Directory: " + kb);
        // A double quote in the path would break the quoted arguments of the command line built
        // below.
        if (StringUtils.contains(kb.toString(), "\""))
            Utils.throwMessage("Invalid char in: " + kb);

        // Both commands run with the package's folder as working directory, so the relative .evtx
        // log name is written there and the PowerShell step finds it there.
        Path dir = kb.getParent();
        String logName = kbName + ".evtx";

        String command = "wusa \"" + kb + "\" \"/log:" + logName + "\" /quiet /norestart";
        ps.log("=== Starting: " + command);
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec(command, null, dir.toFile());
        // wusa's standard output is copied raw into the task log, so that pipe is drained before
        // waitFor.
        try(InputStream is = p.getInputStream()) {
            ps.log(is);
        }

        p.waitFor();
        int wusaResultCode = p.exitValue();

        ps.log("=== Completed: 0x" + Integer.toHexString(wusaResultCode));

        // check logs
        command = "powershell \"Get-WinEvent -Path " + logName + " -Oldest | Select-Object TimeCreated, Message | Format-Table -Wrap\"";
        ps.log("=== Starting: " + command);

        // Prints the event log oldest first with wrapped messages and appends each line to the
        // task log; its exit code is only logged.
        p = rt.exec(command, null, dir.toFile());
        try(InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader r = new BufferedReader(isr);)
        {
            for (String s = r.readLine(); s != null; s = r.readLine()) {
                ps.log(StringUtils.stripEnd(s, null));
            }
        }
        p.waitFor();
        ps.log("=== Completed: 0x" + Integer.toHexString(p.exitValue()));

        // again check if kb is installed
        if (verifyKbInstalled(ps, kbName)) {
            ps.log("=== Installed successfully: " + kbName);
        } else {
            // When the KB is still missing, 0x240005 and 3010 are returned as reboot-required, as
            // the log text says; any other code throws.
            if (wusaResultCode==0x240005) {
                ps.log("=== KB not found after installation: " + kbName + ". Reboot required, try reboot. 0x" + Integer.toHexString(wusaResultCode));
                return wusaResultCode;
            } else if (wusaResultCode==3010) {
                ps.log("=== KB not found after installation: " + kbName + ". Reboot required, try reboot. " + wusaResultCode);
                return wusaResultCode;
            }
            ps.log("=== KB not found after installation: " + kbName + ". 0x" + Integer.toHexString(wusaResultCode));
            return Utils.throwMessage("KB did not install");
        }
        return wusaResultCode;
    }


    /**
     * Manual run that installs one fixed package file, with the task log written to the same
     * folder.
     */
    public static void main(String[] args) throws Exception
    {
        Application.initAllDirs();

        PersistantStateAndLog ps = new PersistantStateAndLog(Paths.get("e:\\tmp\\"));

        HttpClientSettings settings = new HttpClientSettings();
        settings.setEndpoint("https://dev.fleet.example/");
        settings.setTo(new HttpClientSettings.To());
        settings.getTo().setConnect(10000);
        settings.getTo().setRead(10000);
        FileUploadClient fu = new FileUploadClient(settings);

        EventLogParser eventLogParser = new EventLogParser(fu);

        StringBuilder sb = new StringBuilder();
        runInstall(ps, Paths.get("e:\\tmp\\windows10.0-kb5008880-x64-ndp48_616c27232f47a73c2a6ba6c87a2d133853f01f03.msu"));

        System.out.println(sb.toString());
    }
}

package com.ixvavio;

import com.ixvavio.cfg.AtmConfigProcessor;
import com.ixvavio.fm.CommandProcessor;
import com.ixvavio.http.FileUploadClient;
import com.ixvavio.http.HostRs;
import com.ixvavio.http.HttpClientHelper;
import com.ixvavio.http.HttpClientSettings;
import com.ixvavio.http.MonitoredLogFile;
import com.ixvavio.http.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Application {
	private static String version= "v.1.03 01-APR-2022";
	private static Application application= null;
	public static File startedFrom;
	public static File startedFromDir;
	public static File workingDir;
	public static File rootDir;// typically diskC or /

	public static void initAllDirs() throws Exception{
		// The code source location is the jar file when packaged, or the classes directory
		// otherwise. That is why the parent is only taken for a file.
		startedFrom= new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		startedFromDir= startedFrom;
		if(startedFrom.isFile())startedFromDir= startedFrom.getParentFile();
		workingDir= Paths.get("").toAbsolutePath().toFile();

		rootDir= startedFromDir;
		while(rootDir.getParentFile()!=null)rootDir=rootDir.getParentFile();
	}
	private AtmConfigProcessor atmConfigProcessor= new AtmConfigProcessor();
	
	private Logger logger;
	public FileUploadClient fileUploadClient;
	public String country;
	public String atmId;
	
	private Path journalDir;
	private int maxChunk;
	private int chunkDelay;
	private int updateDelay;
	public static void main(String args[]) throws Exception{
		initAllDirs();

		String command= "";
		if(args!=null && args.length>0)command= args[0];
		// "stop" exits immediately. In a new JVM, application is still null at this point, so
		// nothing is logged.
		if(StringUtils.equalsIgnoreCase(command, "stop")){
			if(application!=null)application.logger.info("*** Service Stop ***");
			System.exit(0);
		}
		Application app= new Application();
		Properties prop= app.initLogAndParams();
		application= app;
		if(StringUtils.isNotBlank(command))application.logger.info("Command: "+command);
		app.init(prop);
		// run() normally loops forever, so this outer loop only restarts it after an exception or
		// after run() returns because no journal files exist.
		for(;;){
			try{
				app.run(prop);
			}catch(Throwable t){
				app.logger.error("main loop failed",t);
			}
			// sleep 1 min before the next run
			try{Thread.sleep(1*60*1000L);}catch(Throwable e){};
		}
	}
	private boolean loadPropertiesFromWindowsRegistry(Properties prop){
		String atmIdLocation= RegistryReader2.readRegistry("HKLM\\SOFTWARE\\Wincor Nixdorf\\ProTopas\\CurrentVersion\\CJPF4", "atm.id.location");
		if(StringUtils.isBlank(atmIdLocation)){
			logger.error("Undefined IXVAVIO,atm.id.location. Try file properties.");
			return false;
		}
		// The registry value must be "key,valueName", naming where the terminal id itself is
		// stored.
		String[] parts= StringUtils.split(atmIdLocation, ",");
		if(parts==null||parts.length!=2){
			logger.error("Invalid atm.id.location: "+atmIdLocation+". Try file properties.");
			return false;
		}
		String atmId= RegistryReader2.readRegistry(StringUtils.trimToEmpty(parts[0]), StringUtils.trimToEmpty(parts[1]));
		if(StringUtils.isBlank(atmId)){
			logger.error("Cannot find TERMINAL_ID in registry. Try file properties.");
			return false;
		}

		prop.setProperty("atm.id", atmId);
		for(String key: new String[]{"server.endpoint","server.to.connect","server.to.read","server.host","server.sim","journal.dir","country","chunk.max","chunk.delay.msec","update.delay.msec"}){
			String data= RegistryReader2.readRegistry("HKLM\\SOFTWARE\\Wincor Nixdorf\\ProTopas\\CurrentVersion\\CJPF4", key);
			// Registry values override nothing from files, because files are not read once the
			// registry succeeds. Absent keys fall back to the defaults in init().
			if(data!=null) prop.setProperty(key, data);
		}
		logger.info("Loaded properties from registry.");
		return true;
	}
	private boolean loadProperties(Properties prop, File dir){
		File prm= new File(dir, "ixvavio.properties");
		try(InputStream is= new FileInputStream(prm)){
			prop.load(is);			
			logger.info("loaded: "+prm);
			return true;
		}catch(Throwable t){
			logger.info("Could not "+prm+": "+t);
			return false;
		}
	}
	private boolean initLog(File dir){
		File log= new File(dir, "log4j.xml");
		if(! log.isFile()) return false;
		// An already set ixvavio.log system property wins, so the log directory can be given on the
		// command line.
		if(System.getProperty("ixvavio.log")==null) System.setProperty("ixvavio.log", dir.toString()+File.separator);
		DOMConfigurator.configure(log.getPath());
		logger= Logger.getLogger(Application.class);
		logger.info("Log initialized from: "+log);
		return true;
	}
	private Properties initLogAndParams() throws Exception{
		// 1) check for log4j.xml in the directory the application is started from
		if(initLog(startedFromDir))
			;
		// 2) check in the working directory
		else if(initLog(workingDir))
			;
		// 3) default
		else{
			if(System.getProperty("ixvavio.log")==null) System.setProperty("ixvavio.log", startedFromDir.toString()+File.separator);
			logger= Logger.getLogger(Application.class);
			logger.info("Log initialized from: default");
		}
		logger.info("IXVAVIO ATM Cli: "+version);
		logger.info("Started from: "+startedFrom);
		if(startedFrom!=startedFromDir) logger.info("JAR location: "+startedFromDir);
		logger.info("Working directory: "+workingDir);
		// required for WS calls with IP address instead of DNS name
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		logger.info("allowRestrictedHeaders (for WS calls by IP) is: "+System.getProperty("sun.net.http.allowRestrictedHeaders"));
		Properties prop= new Properties();
		// 1) registry
		if(loadPropertiesFromWindowsRegistry(prop))
			;
		// 2) directory the application is started from
		else if(loadProperties(prop, startedFromDir))
			;
		// 3) working directory
		else if(loadProperties(prop, workingDir))
			;
		// nothing found
		else Utils.throwMessage("ixvavio.properties not found");
		return prop;
	}
	private void init(Properties prop){
		// 1. get server URL to transfer files
		HttpClientSettings settings= HttpClientHelper.loadSettingsFromProperties(prop, "server");
		fileUploadClient= new FileUploadClient(settings);
		// 2. get directory with log files
		journalDir= Paths.get(StringUtils.trim(prop.getProperty("journal.dir","c:\\journal")));
		logger.info("Journal directory: "+journalDir);
		// 3. get country, ATM id, chunk and delay settings
		String country0= StringUtils.lowerCase(StringUtils.trim(prop.getProperty("country","ca")));
		// The country code must be exactly two letters after trimming. It is lowercased, and the
		// default is "ca".
		if(StringUtils.length(country0)!=2)	Utils.throwMessage("incorrect: country="+country0);
		atmId= StringUtils.upperCase(StringUtils.trim(prop.getProperty("atm.id")));
		// A missing atm.id gives length 0 and is rejected. Valid ids have 4 to 8 characters and
		// are uppercased.
		if(StringUtils.length(atmId)<4||StringUtils.length(atmId)>8)	Utils.throwMessage("incorrect: atm.id="+atmId);
		maxChunk= NumberUtils.toInt(StringUtils.trim(prop.getProperty("chunk.max", "100000")), 100000);
		// A non-numeric value falls back to 100000. The accepted range is 1000 bytes to 1 MiB
		// (1048576).
		if(maxChunk<1000||maxChunk>1048576)	Utils.throwMessage("incorrect: chunk.max="+maxChunk);
		chunkDelay= NumberUtils.toInt(StringUtils.trim(prop.getProperty("chunk.delay.msec", "0")), 0);
		if(chunkDelay<0||chunkDelay>3600*1000)	Utils.throwMessage("incorrect: chunk.delay.msec="+chunkDelay);
		updateDelay= NumberUtils.toInt(StringUtils.trim(prop.getProperty("update.delay.msec", Integer.toString(10*60*1000))), 10*60*1000);
		// The default is 600000 ms, which is 10 minutes. Values must be between 1 second and 1
		// hour.
		if(updateDelay<1000||updateDelay>3600*1000)	Utils.throwMessage("incorrect: update.delay.msec="+updateDelay);
		this.country= country0;
		logger.info("ATM: "+country+"/"+atmId+". Max chunk="+maxChunk+". Chunk delay="+chunkDelay+"msec. Update delay="+updateDelay+"msec.");
		// 4. start command processor
		CommandProcessor commandProcessor= new CommandProcessor(this);
		Thread t=new Thread(commandProcessor, "cmd");
		// The command thread is a daemon, so it never keeps the JVM alive after System.exit or the
		// end of main.
		t.setDaemon(true);
		t.start();
	}
	private void run(Properties prop) throws Exception{
		// during startup may send ATM configuration
		// if success - mark the upload as done; run() starts again every minute while no journal
		// exists, so an unchanged configuration is not sent again
		if(atmConfigProcessor.isUploadNeeded() && fileUploadClient.processConfigUpdate(country, atmId, atmConfigProcessor.getAtmConfigString()))
			atmConfigProcessor.uploadSuccessful();		
		for(;;){
			// 1. call first interface trying to detect any discrepancy
			HostRs hostRs= fileUploadClient.performFirstQuery(country, atmId);
			Path currentLogFile = null;
			int lastProcessedDate= 0;
			// the host's offset belongs to the file it names; a locally selected file starts at 0
			long startOffset= 0;
			// is something returned?
			if(StringUtils.isNotBlank(hostRs.getFileName())){
				Path journalBase= journalDir.toAbsolutePath().normalize();
				// Resolving the server-supplied name and then requiring the result to stay under
				// journalBase keeps names with ".." or an absolute path from pointing outside the
				// journal directory.
				Path journal= journalBase.resolve(hostRs.getFileName()).normalize();
				// do we have this file, which was sent from the server?
				if(journal.startsWith(journalBase) && Files.exists(journal)){
					currentLogFile= journal;
					startOffset= hostRs.getOffset();
					logger.error("Server resumes file: "+journal);
				}else{// we are missing this file at all !
					logger.error("Server resumes file, which client does not have: "+journal);
					// The file name is expected to start with an integer date before the first
					// dot. A non-numeric prefix gives 0, so local selection then starts from the
					// earliest file.
					lastProcessedDate = NumberUtils.toInt(StringUtils.substringBefore(hostRs.getFileName(), "."));   
				}
			}
			// if we don't know, from where we need to start, most probably file name set null by server. Find some file.
			if(currentLogFile == null){
				logger.error("Locally select file after date: "+lastProcessedDate);
				currentLogFile= Utils.findFirstFileToUpload(journalDir,lastProcessedDate);	
			}
			// may return null
			if(currentLogFile == null){
				logger.error("No journal files available");
				// check ids if configuration is changed
				atmConfigProcessor.update();
				if(atmConfigProcessor.isUploadNeeded()){
					boolean success= fileUploadClient.processConfigUpdate(country, atmId, atmConfigProcessor.getAtmConfigString());
					if(success) atmConfigProcessor.uploadSuccessful();
				}
				// Returning ends this run(), and main waits one minute before querying the server
				// again.
				return;
			}
			// process this file
			lastProcessedDate = Integer.parseInt(StringUtils.substringBefore(currentLogFile.getFileName().toString(),"."));

			MonitoredLogFile lf= new MonitoredLogFile(currentLogFile.toFile(), startOffset, maxChunk);
			// at most 1000 steps, then start again with a new first query
			for(int i=0;i<1000;i++){
				// The lambda needs an effectively final copy, because lastProcessedDate is
				// reassigned when the loop switches to the next file.
				int date= lastProcessedDate;
				boolean res= lf.process((handler, offset, data, len)->{
					HostRs rs=null;
					try(
						   ByteArrayOutputStream os= new ByteArrayOutputStream();
						   GZIPOutputStream gos= new GZIPOutputStream(os);			 
						){
							gos.write(data, 0, len);
							// The gzip stream must be closed before toByteArray so the trailer is
							// written. Without it the server would receive a truncated archive.
							gos.close();
							rs= fileUploadClient.performUpload(country, atmId, date, offset, os.toByteArray());
					}catch(Exception e){ Utils.throwMessage("upload failed", e);	}
					return rs;
				});
				if(res){ 
					if(chunkDelay >0 ) Thread.sleep(chunkDelay);
				}
				else if(!res){
					/// detect next file
					currentLogFile= Utils.findFirstFileToUpload(journalDir, date);
					if(currentLogFile == null){
						logger.info("**nothing to do**");
						// check ids if changed. 
						atmConfigProcessor.process(lf.getFile());
						atmConfigProcessor.update();
						if(atmConfigProcessor.isUploadNeeded()){
							boolean success= fileUploadClient.processConfigUpdate(country, atmId, atmConfigProcessor.getAtmConfigString());
							if(success) atmConfigProcessor.uploadSuccessful();
						}
						// Sleeping here counts as one of the 1000 steps. After the steps are used
						// up, a fresh first query lets the server correct the offset.
						Thread.sleep(updateDelay);
					}else {
						lastProcessedDate = Integer.parseInt(StringUtils.substringBefore(currentLogFile.getFileName().toString(), "."));
						lf= new MonitoredLogFile(currentLogFile.toFile(), 0, maxChunk);
						logger.info("Switch to next file: "+currentLogFile);
					}
				}
			}
		}
	}
}

/*
 * Talks to a host HTTP service on behalf of an ATM. It reports and queries ATM state, uploads file
 * data in chunks tagged with an offset, reports fleet-management task status and hash checks, and
 * fetches pending tasks and configuration updates. It also downloads task files into a local file
 * one step at a time. Each call builds its URL from the endpoint in the shared settings, opens a
 * fresh HttpURLConnection, lets HttpClientHelper apply its parameters and host value, sends the
 * body, requires HTTP 200 and reads the reply as UTF-8, mapping JSON replies with Jackson.
 * Resuming is driven by the caller, which passes the byte offset of each step; the offset travels
 * in the query string in base 36.
 */
package com.ixvavio.http;

import com.ixvavio.fm.CurrentAtmPendingTask;
import com.ixvavio.fm.CurrentAtmTaskState;
import com.ixvavio.fm.CurrentAtmTaskStateRq;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class should process file upload and download requests.
 */
public class FileUploadClient {
	
	
	/**
	 * Logger named after the runtime class, so a subclass logs under its own name.
	 */
	private final Logger logger = Logger.getLogger(getClass() );	
	/**
	 * Read by every request for the endpoint prefix of each URL and for the values applied by
	 * HttpClientHelper; assigned only in the constructor.
	 */
	private HttpClientSettings settings;
	
	
	/**
	 * New instance
	 * @param settings	configuration parameters
	 */
	public FileUploadClient(HttpClientSettings settings)
	{
		// Stored by reference, so later changes to the settings object are seen by the next
		// request.
		this.settings=settings;
	}
	
	
    /**
     * Try to process a file upload request
     * 
     * @param country	country code of target ATM
     * @param atmId	the ATM identifier
     * @param date	date value sent to the HOST
     * @param offset	byte offset of this data (data packet could be sent to continue
     * 					after some network error or exception
     * @param data data bytes
     * 
     * @return HostRs object
     */
    public HostRs performUpload(String country, String atmId, int date, long offset, byte[] data) {
    	
		// When HttpClientHelper yields a HostRs for simulation, it is returned and no connection
		// is opened; a null result means a real request follows.
		HostRs sim = HttpClientHelper.processSimulation( settings, HostRs.class, logger );
		if ( sim != null )
			return	sim;//simulation mode has hit
    	
		try {
			
			// The offset is written in base 36, e.g. offset 1000 becomes o=rs; country, atmId and
			// date go into the path as they are, with no URL encoding.
			URL url = new URL(settings.getEndpoint()+"/atm/"+country+"/"+atmId+"/"+date+"?o="+Long.toString(offset,36) );
			logger.info("POST: " + url );
			// Start time for the elapsed milliseconds logged next to the response code.
			long t0 = System.currentTimeMillis();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try 
			{
				// Helper settings come before the request-specific header and method, so the
				// values set below win over any Content-Type or method this call may set.
				HttpClientHelper. applyParameters(conn, settings);
				conn.setRequestProperty( "Content-Type", "application/octet-stream" );			
				conn.setDoOutput(true);
				conn.setDoInput(true);
		        conn.setRequestMethod("POST");			
		        
		        HttpClientHelper. applyParameterHost(conn, settings);
		        

				// The whole chunk is written and the stream closed before the response code is
				// requested; getResponseCode then completes the request and waits for the reply.
				try( OutputStream os = conn.getOutputStream() ) {
		            os.write(data);
		        }
				
				int rc = conn.getResponseCode();
				logger.info("ResponseCode: " + rc + " ("+(System.currentTimeMillis()-t0) + "msec)" );
				// Any status other than 200, even another 2xx code, counts as failure: the error
				// body is logged, cut to 4096 characters, and the outcome is left to
				// Utils.throwMessage.
				if (rc != HttpURLConnection.HTTP_OK) {
					try (InputStream is = conn.getErrorStream()) {						
						String error = IOUtils.toString( is, "UTF-8" );
						logger.info("RECV (ERR): " + StringUtils.left(error, 4096) );										
						return Utils.throwMessage( "failed" );
					}					
				}				
				
				
				try( InputStream is	= conn.getInputStream() )
				{
					String response = null;
					// Reading and parsing share one catch for any Throwable, so a broken stream
					// and a reply that is not valid HostRs JSON both end as "no token returned";
					// the logged response is still null if reading itself failed.
					try {
						response = IOUtils.toString( is, StandardCharsets.UTF_8 );
						
						logger.info(rc + ": " + StringUtils.left(response, 4096) );							
						ObjectMapper m = new ObjectMapper();
						return m.readValue(response, HostRs.class);
					}
					catch( Throwable ex) {
						logger.info("RECV: " + response );	
						throw new RuntimeException("no token returned");			
					}
				}

			}
			finally {
				// Runs on every path, including the early return and the exceptions above, so each
				// call releases its connection.
				conn.disconnect();
			}						
			
		}
		catch( Exception ex ) {			
			// Every failure, including the RuntimeException thrown above, leaves as a
			// RuntimeException wrapping it, so callers never see a checked exception.
			throw new RuntimeException( ex );
		}	
    }
    
    /**
     * Try to send first request with status 
     * 
     * @param country	ATM country code
     * @param atmId	ATM identifier
     */
    public HostRs performFirstQuery(String country, String atmId) {
        
		// Same simulation short-cut as performUpload; the other request methods have none.
		HostRs sim = HttpClientHelper.processSimulation( settings, HostRs.class, logger );
		if ( sim != null )
			return	sim;//simulation mode has hit
    	
		try {
			
			// No query string and no body; only country and atmId, unencoded, select the resource.
			URL url = new URL(settings.getEndpoint()+"/atm/"+country+"/"+atmId );
			logger.info("GET: " + url );
			long t0 = System.currentTimeMillis();			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			try 
			{
				HttpClientHelper. applyParameters(conn, settings);
				// With output disabled the GET carries no body, and the request goes out when the
				// response code is read.
				conn.setDoOutput(false);
				conn.setDoInput(true);
		        conn.setRequestMethod("GET");				
		        
		        HttpClientHelper. applyParameterHost(conn, settings);
		                
				int rc = conn.getResponseCode();
				logger.info("ResponseCode: " + rc + " ("+(System.currentTimeMillis()-t0) + "msec)" );
				if (rc != HttpURLConnection.HTTP_OK) {
					try (InputStream is = conn.getErrorStream()) {						
						String error = IOUtils.toString( is, "UTF-8" );
						logger.info("RECV (ERR): " + StringUtils.left(error, 4096) );										
						return Utils.throwMessage( "failed" );
					}					
				}				
				
				
				try( InputStream is	= conn.getInputStream() )
				{
					String response = null;
					try {
						response = IOUtils.toString( is, StandardCharsets.UTF_8 );
						
						logger.info(rc + ": " + StringUtils.left(response, 4096) );							
						ObjectMapper m = new ObjectMapper();
						// The reply must map to HostRs; any failure here becomes "no token
						// returned", wrapped again by the outer catch.
						return m.readValue(response, HostRs.class);
					}
					catch( Throwable ex) {
						logger.info("RECV: " + response );	
						throw new RuntimeException("no token returned");
					}
				}

			}
			finally {
				conn.disconnect();
			}						
			
		}
		catch( Exception ex ) {			
			throw new RuntimeException( ex );
		}	
    }    
    
    /**
     * Let's try to perform upload data for specified fleet management task.
     * Return result of operation as {@link CurrentAtmTaskState} object
     * 
     * @param tid	task id, received from the HOST-side on the previous step
     * @param aid dispatcher assigned id, to provide back to the HOST-side
     * @param offset	offset of provided data in total upload file
     * @param data	actual data bytes
     * @param fname	file name sent to the HOST
     * @return CurrentAtmTaskState object
     */
    public CurrentAtmTaskState fleetManagementUpload(int tid, int aid, long offset, byte[] data, String fname ) {
    	
		try {
			
			// The file name is URL-encoded as UTF-8 so spaces and reserved characters survive the
			// query string; a null fname makes URLEncoder throw, which the outer catch wraps. The
			// offset is base 36 as in performUpload.
			URL url = new URL(settings.getEndpoint()+"/atm/fm/u/"+tid+"/"+aid+"?o="+Long.toString(offset,36)+"&f="+URLEncoder.encode(fname, StandardCharsets.UTF_8.toString()) );
			logger.info("POST: " + url );
			long t0 = System.currentTimeMillis();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try 
			{
				HttpClientHelper. applyParameters(conn, settings);
				conn.setRequestProperty( "Content-Type", "application/octet-stream" );			
				conn.setDoOutput(true);
				conn.setDoInput(true);
		        conn.setRequestMethod("POST");			
		        
		        HttpClientHelper. applyParameterHost(conn, settings);
		        

				try( OutputStream os = conn.getOutputStream() ) {
		            // The chunk is sent as raw bytes under application/octet-stream.
		            os.write(data);
		        }
				
				int rc = conn.getResponseCode();
				logger.info("ResponseCode: " + rc + " ("+(System.currentTimeMillis()-t0) + "msec)" );
				if (rc != HttpURLConnection.HTTP_OK) {
					try (InputStream is = conn.getErrorStream()) {						
						String error = IOUtils.toString( is, "UTF-8" );
						logger.info("RECV (ERR): " + StringUtils.left(error, 4096) );										
						return Utils.throwMessage( "failed" );
					}					
				}				
				
				
				try( InputStream is	= conn.getInputStream() )
				{
					String response = null;
					try {
						response = IOUtils.toString( is, StandardCharsets.UTF_8 );
						
						logger.info(rc + ": " + StringUtils.left(response, 4096) );							
						ObjectMapper m = new ObjectMapper();
						// Unlike performUpload, the reply maps to CurrentAtmTaskState.
						return m.readValue(response, CurrentAtmTaskState.class);
					}
					catch( Throwable ex) {
						logger.info("RECV: " + response );	
						throw new RuntimeException("no token returned");
					}
				}

			}
			finally {
				conn.disconnect();
			}						
			
		}
		catch( Exception ex ) {			
			throw new RuntimeException( ex );
		}	
    }    


    /**
     * Send fleet management task status to HOST
     * 
     * @param tid	TASK_ID
     * @param aid	dispatcher-assigned-id
     * @param status	task status value
     * @param message	status message
     */
    public void statusReport(int tid, int aid, String status, String message ) {
        
		try {
			
			URL url = new URL(settings.getEndpoint()+"/atm/fm/s/"+tid+"/"+aid );
			// One mapper, created before the connection, serializes the request body below.
			ObjectMapper m = new ObjectMapper();
			
			logger.info("POST: " + url );
			long t0 = System.currentTimeMillis();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try 
			{
				HttpClientHelper. applyParameters(conn, settings);
				conn.setRequestProperty( "Content-Type", "application/json" );			
				conn.setDoOutput(true);
				conn.setDoInput(true);
		        conn.setRequestMethod("POST");			
		        
		        HttpClientHelper. applyParameterHost(conn, settings);
		        
		        // Only message and status go into the body; tid and aid travel in the path.
		        CurrentAtmTaskStateRq rq = new CurrentAtmTaskStateRq();		   
		        rq.message = message;
		        rq.status = status;

				try( OutputStream os = conn.getOutputStream() ) {
		            // Jackson writes rq as JSON straight into the request stream, which the try
		            // closes before the response code is read.
		            m.writeValue( os, rq );//json output
		        }
				
				int rc = conn.getResponseCode();
				logger.info("ResponseCode: " + rc + " ("+(System.currentTimeMillis()-t0) + "msec)" );
				if (rc != HttpURLConnection.HTTP_OK) {
					try (InputStream is = conn.getErrorStream()) {						
						String error = IOUtils.toString( is, "UTF-8" );
						logger.info("RECV (ERR): " + StringUtils.left(error, 4096) );										
						Utils.throwMessage( "failed" );
						// Whatever Utils.throwMessage does, the method returns here without
						// reading the success body.
						return;
					}					
				}				
				
				
				try( InputStream is	= conn.getInputStream() )
				{
					String response = null;
					try {
						// The reply is read and logged but not parsed; a 200 status alone counts
						// as success.
						response = IOUtils.toString( is, StandardCharsets.UTF_8 );
						logger.info(rc + ": " + StringUtils.left(response, 4096) );							
						return ;
					}
					catch( Throwable ex) {
						logger.info("RECV: " + response );	
						throw new RuntimeException("no token returned");
					}
				}

			}
			finally {
				conn.disconnect();
			}						
			
		}
		catch( Exception ex ) {			
			throw new RuntimeException( ex );
		}	
    }    
	
    /**
     * Request hash validation of uploaded file 
     * 
     * @param tid	Task id
     * @param aid	dispatcher assigned id
     * @param fname	optional parameter that specifies original file name
     * @return HOST answer data
     */
    public CurrentAtmTaskState validateHash(int tid, int aid, byte[] data, String fname) {
    	
		try {
			
			// The f parameter is added only when fname holds non-whitespace text; a null, empty or
			// blank name gives a URL with no query string.
			URL url = new URL(settings.getEndpoint()+"/atm/fm/h/"+tid+"/"+aid +(StringUtils.isNotBlank(fname) ? "?f="+URLEncoder.encode(fname, StandardCharsets.UTF_8.toString()) : "") );
			logger.info("POST: " + url );
			long t0 = System.currentTimeMillis();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try 
			{
				HttpClientHelper. applyParameters(conn, settings);	
				// Read timeout of 60 000 ms, set after applyParameters so it replaces any read
				// timeout that call sets.
				conn.setReadTimeout( 1000*60 );
				conn.setRequestProperty( "Content-Type", "application/octet-stream" );			
				conn.setDoOutput(true);
				conn.setDoInput(true);
		        conn.setRequestMethod("POST");			
		        
		        HttpClientHelper. applyParameterHost(conn, settings);
		        

				try( OutputStream os = conn.getOutputStream() ) {
		            // The bytes are sent as given; nothing is hashed or checked on this side.
		            os.write(data);
		        }
				
				int rc = conn.getResponseCode();
				logger.info("ResponseCode: " + rc + " ("+(System.currentTimeMillis()-t0) + "msec)" );
				if (rc != HttpURLConnection.HTTP_OK) {
					try (InputStream is = conn.getErrorStream()) {						
						String error = IOUtils.toString( is, "UTF-8" );
						logger.info("RECV (ERR): " + StringUtils.left(error, 4096) );										
						return Utils.throwMessage( "failed" );
					}					
				}				
				
				
				try( InputStream is	= conn.getInputStream() )
				{
					String response = null;
					try {
						response = IOUtils.toString( is, StandardCharsets.UTF_8 );
						
						logger.info(rc + ": " + StringUtils.left(response, 4096) );							
						ObjectMapper m = new ObjectMapper();
						// The host's verdict comes back as a CurrentAtmTaskState.
						return m.readValue(response, CurrentAtmTaskState.class);
					}
					catch( Throwable ex) {
						logger.info("RECV: " + response );	
						throw new RuntimeException("no token returned");
					}
				}

			}
			finally {
				conn.disconnect();
			}						
			
		}
		catch( Exception ex ) {			
			throw new RuntimeException( ex );
		}	
    }    
    
    /**
     * Return new task for specified ATM, or notification 'no current task'
     * 
     * @param country	country
     * @param atm	ATM Serial Number
     * @return	structure with pending task command, or object with null task
     */
    public CurrentAtmPendingTask queryCurrentAtmPendingTask(String country, String atm) {
    	
		try {
			
			// country and atm go into the path unencoded; no simulation check is made.
			URL url = new URL(settings.getEndpoint()+"/atm/fm/r/"+country+"/"+atm );
			logger.info("GET: " + url );
			long t0 = System.currentTimeMillis();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			
			try 
			{
				HttpClientHelper. applyParameters(conn, settings);
				conn.setDoOutput(false);
				conn.setDoInput(true);
		        conn.setRequestMethod("GET");			
		        
		        HttpClientHelper. applyParameterHost(conn, settings);
		        

				
				int rc = conn.getResponseCode();
				logger.info("ResponseCode: " + rc + " ("+(System.currentTimeMillis()-t0) + "msec)" );
				if (rc != HttpURLConnection.HTTP_OK) {
					try (InputStream is = conn.getErrorStream()) {						
						String error = IOUtils.toString( is, "UTF-8" );
						logger.info("RECV (ERR): " + StringUtils.left(error, 4096) );										
						return Utils.throwMessage( "failed" );
					}					
				}				
				
				
				try( InputStream is	= conn.getInputStream() )
				{
					String response = null;
					try {
						response = IOUtils.toString( is, StandardCharsets.UTF_8 );
						
						logger.info(rc + ": " + StringUtils.left(response, 4096) );							
						ObjectMapper m = new ObjectMapper();
						// Parsed as CurrentAtmPendingTask; a reply that does not map fails as "no
						// token returned".
						return m.readValue(response, CurrentAtmPendingTask.class);
					}
					catch( Throwable ex) {
						logger.info("RECV: " + response );	
						throw new RuntimeException("no token returned");
					}
				}

			}
			finally {
				conn.disconnect();
			}						
			
		}
		catch( Exception ex ) {			
			throw new RuntimeException( ex );
		}	
    }    
    
    
    /**
     * Outcome of one download step: task, percent, pos and size come from the x-download header,
     * pos may be reset to 0 when the local file cannot be continued, and currentReadLen counts the
     * bytes written in this step and stays 0 when the step returns early.
     */
    public static class DownloadResult {
    	public int task;
    	public int percent;
    	public int pos;
    	public int size;
    	public int currentReadLen;
    }
    
    
    /**
     * Try to process file download operation. Write result file direct to dstFile.
     * That file could exist and could have some data, so we need to resume download.
     *  
     * @param dstFile	file to save downloaded data
     * @param tid	task id
     * @param aid	dispatcher assigned id	
     * @param posContinue	position to continue download
     * @return object with parameters {task, percent, pos, size}
     * @throws Exception in case of special situation
     */
    public DownloadResult processOneDownloadStep(Path dstFile, int tid, int aid, long posContinue ) throws Exception {
    	
    	// The resume position goes in base 36, e.g. 1000 as o=rs.
    	URL url = new URL(settings.getEndpoint()+"/atm/fm/d/"+tid+"/"+aid+"?o="+Long.toString(posContinue,36));
		logger.info("GET: " + url );
		long t0 = System.currentTimeMillis();
	

		DownloadResult dr = new DownloadResult();
		// size stays -1 until the header has been parsed.
		dr.size = -1;
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try 
		{
			HttpClientHelper. applyParameters(conn, settings);			
			conn.setDoOutput(false);
			conn.setDoInput(true);
	        conn.setRequestMethod("GET");			
	        
	        HttpClientHelper. applyParameterHost(conn, settings);
	        

			
			int rc = conn.getResponseCode();
			logger.info("ResponseCode: " + rc + " ("+(System.currentTimeMillis()-t0) + "msec)" );
			if (rc != HttpURLConnection.HTTP_OK) {
				try (InputStream is = conn.getErrorStream()) {						
					String error = IOUtils.toString( is, StandardCharsets.UTF_8  );
					// A non-200 reply throws a checked Exception carrying the code and the full
					// error body; this method has no catch, so it reaches the caller unwrapped.
					throw new Exception("KIOSKMON, RECV ResponseCode=" + rc+", Data: "+error );		
				}					
			}			

			// The header holds four parts joined by '-': task and percent in decimal, pos and size
			// in base 36, e.g. "7-50-rs-1jk" gives task 7, percent 50, pos 1000, size 2000. A
			// missing header, fewer than four parts or a bad number throws from the lines below.
			String xDownload =conn.getHeaderField("x-download");		
			String[] x = StringUtils.split(xDownload, "-");
			dr.task = Integer.parseInt( x[0] );
			dr.percent = Integer.parseInt( x[1] );
			dr.pos = Integer.parseInt(x[2], 36);
			dr.size = Integer.parseInt(x[3], 36);
			
			Path dstDir = dstFile.getParent();
			int dstFileLen = 0;
			
			// With no local file, the parent directory is created and each entry already in it is
			// deleted; File.delete fails quietly on a non-empty subdirectory.
			if ( !Files.exists( dstFile ) ) {//file not exist.
				Files.createDirectories( dstDir );
				//delete all files
				for( String fname: dstDir.toFile().list() ) {
					logger.info( "File mismatch. Delete file: "+fname );
					 (dstDir.resolve(fname)).toFile().delete();
				}

				// Asked to resume with nothing to resume from, the step ends with pos 0 and no
				// bytes read, so the caller starts over from the beginning.
				if ( posContinue != 0 ) {//no local file to continue from
					dr.pos = 0;
					return dr;
				}					

			}
			else {
				//file exists, check for size
				dstFileLen = (int)Files.size(dstFile);
				// A local file shorter than the server position cannot be continued there without
				// a gap, e.g. a 500-byte file with pos 1000 is deleted and pos reset to 0. An
				// equal or longer file is kept and overwritten from pos.
				if ( dstFileLen < dr.pos ) {
					//position beyond local file size, wrong file
					logger.info("pos="+dr.pos+" too high. Delete file");
					dstFile.toFile().delete();
					dr.pos = 0;
					return dr;
				}
			}

			//ok, let's download some bytes	then.
			try( InputStream is	= conn.getInputStream() )
			{
				// "rw" creates the file when it is missing, which is the fresh start where
				// posContinue was 0.
				try( RandomAccessFile rf = new RandomAccessFile( dstFile.toFile(), "rw") ) {

					// Writing starts at the position from the header, not at posContinue.
					rf.seek(dr.pos);
					
					byte b[] = new byte[16384];
					while( true ) {
						// read blocks until data arrives; -1 at end of stream ends the loop, and 0
						// cannot occur because the buffer is never empty.
						int n = is.read(b);
						if ( n<=0)
							break;
						rf.write(b,0,n);
						dr.currentReadLen += n;
					}
					
					if ( logger.isTraceEnabled() )
						logger.trace("RECV: " + dr.currentReadLen );
					
					// Cuts off any stale bytes past the new data, e.g. a 3000-byte file written
					// from pos 1000 with 500 new bytes ends at 1500 bytes.
					rf.setLength( dr.pos + dr.currentReadLen );	

				}
			
				
			}


		}
		finally {
			conn.disconnect();
		}	
	

    	
        // Reached only after the finally block has closed the connection.
        return dr;
    }                


	/**
	 * Posts the ATM configuration string as JSON and reports the outcome as a boolean rather than
	 * throwing: true only for HTTP 200 with a readable body. A non-200 reply or any Throwable,
	 * including a null configuration string, is logged and gives false.
	 */
	public boolean processConfigUpdate(String country, String atm, String atmConfigString ) {
    	
    	try {
			
			URL url = new URL(settings.getEndpoint()+"/atm/fm/cfg/"+country+"/"+atm);
			logger.info("POST: " + url );
			
			long t0 = System.currentTimeMillis();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			try 
			{
				HttpClientHelper. applyParameters(conn, settings);
				conn.setRequestProperty( "Content-Type", "application/json" );			
				conn.setDoOutput(true);
				conn.setDoInput(true);
		        conn.setRequestMethod("POST");			
		        
		        HttpClientHelper. applyParameterHost(conn, settings);
		        

				try( OutputStream os = conn.getOutputStream() ) {
		            // The string is sent as its UTF-8 bytes, exactly as given; it is not checked
		            // to be JSON.
		            os.write(atmConfigString.getBytes( StandardCharsets.UTF_8 ));
		        }
				
				int rc = conn.getResponseCode();
				logger.info("ResponseCode: " + rc + " ("+(System.currentTimeMillis()-t0) + "msec)" );
				if (rc != HttpURLConnection.HTTP_OK) {
					try (InputStream is = conn.getErrorStream()) {						
						String error = IOUtils.toString( is, "UTF-8" );
						logger.info("RECV (ERR): " + StringUtils.left(error, 4096) );										
						return false;
					}					
				}				
				
				
				try( InputStream is	= conn.getInputStream() )
				{
					String response = null;
					try {
						response = IOUtils.toString( is, StandardCharsets.UTF_8 );
						
						logger.info(rc + ": " + StringUtils.left(response, 4096) );							
						return true;
					}
					catch( Throwable ex) {
						logger.info("RECV: " + response );	
						// Caught by the outer catch of Throwable, so this case also ends as false
						// after an error log.
						throw new RuntimeException("no token returned");
					}
				}
				
			}
			finally {
				conn.disconnect();
			}						
			
		}
		catch( Throwable ex ) {			
			logger.error("Cfg update failed", ex);
			return  false;
		}	
    }         

}

/*
 * Downloads a file over HTTP into a fixed local folder and reports the outcome as an int code.
 * getDirectory supplies the folder, getFilePath appends a name to it, and isDownloaded checks that
 * same path, so all three agree on where a file lives. downloadThemeFile turns away non-200 and
 * HTML responses and replaces any existing copy. It then streams the body to disk, updating a
 * ProgressBar and polling a cancel checker as it goes. It deletes the file on any failure it
 * catches.
 */
package net.daum.android.air.network.was.api;

import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.TransmitCancelChecker;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class FileDownloadTask {
	private static final String TAG = FileDownloadTask.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	private static final String FILTER = "mypeople";


    
    public static String getDirectory() {
		return C.Value.INVISIBLE_CUSTOM_FILE_FOLDER_WATERMARK_PATH;
	}


	/**
	 * No separator is inserted, so the result is the directory string followed directly by the
	 * name.
	 */
	public static String getFilePath(String filename) {
		return new StringBuilder().append(getDirectory()).append(filename).toString();
	}

	/**
	 * Builds the same path as getFilePath and checks only that the file exists, not whether it is
	 * complete; the failure paths of downloadThemeFile delete the file for this reason.
	 */
	public static boolean isDownloaded(String filename) {
		String filepath = new StringBuilder().append(getDirectory()).append(filename).toString();
		File f = new File(filepath);
		
		return f.exists();
	}

    
    
    // Returns 0 on success, 1 if the file could not be fetched, 6 on an I/O error while writing.
    public static int downloadThemeFile(String downloadUrl, String filename, ProgressBar progressBar, TransmitCancelChecker transmitCancelChecker) throws Exception
       {
           InputStream input = null;
           FileOutputStream fileOutputStream = null;
           
           int httpResponseCode = 0;
           // A new client is made for each call, and the outer finally shuts its connection
           // manager down whatever the result.
           DefaultHttpClient httpClient = new DefaultHttpClient();
           HttpGet httpGet = new HttpGet(downloadUrl);
           try {
	           HttpResponse httpResponse = httpClient.execute(httpGet);
	
	           int responseCode = httpResponse.getStatusLine().getStatusCode();
	           // Any status other than 200 returns 1 before the local file is touched, so an
	           // existing copy survives.
	           if (responseCode != HttpURLConnection.HTTP_OK) {
	               return 1;
	           }
	           // A value such as "text/html; charset=..." counts as HTML too.
	           Header[] httpHeaders = httpResponse.getAllHeaders();
	           if (httpHeaders != null) {
	           	for (Header httpHeader : httpHeaders) {
						if (httpHeader.getName() != null && httpHeader.getValue() != null
								&& httpHeader.getName().equalsIgnoreCase("Content-Type") && httpHeader.getValue().trim().toLowerCase(Locale.US).startsWith("text/html")) {
							return 1;
						}
					}
	           }
	
	           HttpEntity httpEntity = httpResponse.getEntity();
	           
	           // With no entity the result stays 0 and no file is created or deleted.
	           if (httpEntity != null) {
	        	   String fileFolderString = getDirectory();
	        	   File fileFolder = new File(fileFolderString);
	        	   boolean folderMissing = fileFolder != null && !fileFolder.exists();
	        	   if (folderMissing) {
	        		   // Create Folder
	        		   fileFolder.mkdirs();
	        	   }
		           FileUtils.deleteFile(getFilePath(filename));
		           
		           // The old copy is already deleted at this point, so a cancel here leaves no
		           // file; the InterruptedIOException goes to the outer catch and the result is 1.
		           if (transmitCancelChecker != null && transmitCancelChecker.getCancelled()) {
		        	   throw new InterruptedIOException("download cancelled.");
		           }
	
		           // Opening the stream happens outside the inner try, so a failure here reaches
		           // the outer catch and gives 1, not 6.
		           fileOutputStream =  new FileOutputStream(getFilePath(filename));
	
		           try 
		           {
			           int readCounts = 0;
			           byte[] buffers = new byte[32];     // 32 bytes read per loop.
			           long total = 0;
			           // getContent runs inside the inner try, so an IOException from it gives 6.
			           input = httpEntity.getContent();
			           // Progress is total*100/fileSize, e.g. 64 of 256 bytes gives 25. It is
			           // only updated when the length is known and positive.
			           long fileSize = httpEntity.getContentLength();
			           while ((readCounts = input.read(buffers, 0, 32)) != -1) {
			        	   if (transmitCancelChecker != null && transmitCancelChecker.getCancelled()) {
				        	   // InterruptedIOException is an IOException, so a cancel during the
				        	   // loop is caught below: the result is 6 and the partial file is deleted.
				        	   throw new InterruptedIOException("download media cancelled.");
				           }
				           total += readCounts;
				    	   if (fileSize > 0) {
				    		   progressBar.setProgress((int) ((total * 100) / fileSize));
				    	   }
				    	   fileOutputStream.write(buffers, 0, readCounts);
		        		   // Each chunk is flushed right after it is written, so the file on disk
		        		   // grows one chunk at a time.
		        		   fileOutputStream.flush();
			            }
			           
		           } 
		           catch (IOException e) {
		        	   // A read or write failure deletes the partly written file and returns 6.
		        	   httpResponseCode = 6;
		           } 
		           finally {
		               // Closing comes before the delete check, so a failure on close also sets 6
		               // and removes the file.
		               if (fileOutputStream != null) {
		                   try {
		                	   fileOutputStream.close();
		                   } catch (IOException e) {
		                	   httpResponseCode = 6;
		                   }
		               }
		               if (httpResponseCode == 6) {
		                   FileUtils.deleteFile(getFilePath(filename));
		               }
		               if (input != null) {
		                   try {
		                       input.close();
		                   } catch (IOException e) {
		                   }
		               }
		               // If consumeContent throws, the outer catch deletes the file and sets the
		               // result to 1, even after a complete copy.
		               httpEntity.consumeContent();
		               
		           }
	        }
       	} 
           catch (Exception e) 
           {
        	   FileUtils.deleteFile(getFilePath(filename));
        	   
        	   // Aborting the request releases its connection before the finally block shuts the
        	   // client down.
        	   httpGet.abort();
        	   httpResponseCode = 1;
           }
           finally {
        	   httpClient.getConnectionManager().shutdown();
           }
           
           return httpResponseCode;
       }
    
}

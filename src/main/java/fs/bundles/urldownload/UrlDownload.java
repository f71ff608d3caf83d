/*
 * Polls uci for a storage directory and a numbered list of bundle URLs, and downloads each file
 * not yet present there. run walks the list one index per pass and hands each URL to fileDownload.
 * fileDownload skips names already in the directory and passes the rest to fileUrl for the
 * transfer. The log and its level are static and set only in run, so the two static methods rely
 * on run having started first.
 */
package fs.bundles.urldownload;

import com.prosyst.util.ref.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

public class UrlDownload implements Runnable {
	static final int BUFFER_SIZE = 12288;
        private String storage_dir;
	private static BundleContext bc;
	private volatile boolean running;
	LogService logservice;
	static Log log;
	static int log_level;
        /**
         * Only .jar names are compared against the target name, so any other file type is never
         * seen as present and is fetched again on each pass.
         */
        private static final FilenameFilter FILTER = new FilenameFilter() {
	  public boolean accept(File dir, String name) {
	    return name.endsWith(".jar");
	  }
	};

	UrlDownload(BundleContext context) {
		bc = context;
	}

        // Downloads into a tmp/ subdirectory first, then moves the file into pathDir.
        public static void fileUrl(String fAddress, String saveDir, String pathDir)
            throws Exception {
	    String to_dir = pathDir+"tmp/";
        OutputStream outStream = null;
	URLConnection uCon = null;
	  InputStream is = null;
	  try {
		  URL url = new URL(fAddress);
		  // waitFor makes sure the tmp directory exists before a file is opened inside it.
		  Runtime.getRuntime().exec(new String[] {"mkdir", to_dir}).waitFor();
		  outStream = new BufferedOutputStream(new FileOutputStream(to_dir+saveDir));
		  uCon = url.openConnection();
		  is = uCon.getInputStream();
		  byte[] buf = new byte[BUFFER_SIZE];
		  int byteRead;
		  if(log_level >= LogService.LOG_INFO)log.info("Downloading:"+saveDir);
		  while ((byteRead = is.read(buf)) != -1) {
			  outStream.write(buf, 0, byteRead);
		  }
		  Runtime.getRuntime().exec(new String[] {"mv", to_dir+saveDir, pathDir+saveDir});
	  } catch (Exception e) {
		  e.printStackTrace();
	  } finally {
		  try {
			  is.close();
			  if(log_level >= LogService.LOG_INFO)log.info("Finished Downloading: "+saveDir);
			  outStream.close();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
  }
	public static void fileDownload(String fAddress, String destinationDir)
			throws Exception {
		int slashIndex = 0;
		int periodIndex = 0;
		File dir = new File(destinationDir);
		slashIndex = fAddress.lastIndexOf('/');
		periodIndex = fAddress.lastIndexOf('.');
		String fileName = fAddress.substring(slashIndex + 1);
		for (File file : dir.listFiles(FILTER)) {
	    	if(file.getName().equals(fileName)) {
			return;
	    	}
		}
		// Requires a period at index 1 or later and a slash that is not the final character, so an
		// address ending in / is rejected.
		if (periodIndex >= 1 && slashIndex >= 0
				&& slashIndex < fAddress.length() - 1) {
			try {
				fileUrl(fAddress, fileName, destinationDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (log_level >= LogService.LOG_ERROR)
				log.error("invalid path or file name.", null);
		}
	}
	public void run() {
        	log = new Log(bc);
        	log_level = log.getLogLevel();
                running = true;
                int index = 0;
        	while(running) {
        	    Process _proc = null;
                    BufferedReader _br = null;
                    try {
                        // The storage directory is read again on every pass, so a changed setting
                        // takes effect for the next URL.
                        String _cmd = "uci get osgi.storage_dir";
 	                _proc = Runtime.getRuntime().exec(_cmd);
                	_br = new BufferedReader(new InputStreamReader(_proc.getInputStream()));
	                String store_dir = _br.readLine();
        	        _proc.destroy();
                	_br.close();
            		// The trailing slash lets later code build paths by plain concatenation, such
            		// as dir + "tmp/" and dir + name.
            		if(store_dir.charAt(store_dir.length()-1) != '/'){
			    store_dir = store_dir.concat("/");
            		}
                        // uci prints nothing once index passes the last entry, so readLine returns
                        // null. The index then resets to 0 and the worker waits a minute before
                        // starting over.
                        _cmd = "uci get osgi.@bundle_url["+index+"].url";
                        _proc = Runtime.getRuntime().exec(_cmd);
                        _br = new BufferedReader(new InputStreamReader(_proc.getInputStream()));
                        String file_url = _br.readLine();
                        _proc.destroy();
                        _br.close();
                        if(file_url == null) {
                            index = 0;
                            Thread.sleep(60000);
                            continue;
                        }
			try {
				fileDownload(file_url,store_dir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The index advances even when a download fails, so one bad URL does not stall the
			// others.
			index++;
		} catch (InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace();
			// Other errors, such as an empty or missing storage directory, wait a minute and then
			// retry the same index.
			try {
				Thread.sleep(60000);
			} catch (InterruptedException ie) {}
		}
	}
	}
	void terminate() {
        	running = false;
        }
}

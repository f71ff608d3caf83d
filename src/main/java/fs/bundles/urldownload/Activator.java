/*
 * Runs one background download worker for the bundle's lifetime: start creates a UrlDownload and
 * runs it on a new thread, and stop tells it to end. The configuration callback ignores every
 * update.
 */
package fs.bundles.urldownload;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class Activator implements BundleActivator, ManagedService {
	private final Object lock = new Object();
	private Thread urlthread;
        UrlDownload ud;
	private ServiceRegistration cfgReg;

	public void start(final BundleContext context) throws Exception {
		synchronized (lock) {
			// The null check keeps a repeated start from launching a second worker thread.
			if (urlthread == null) {
                                ud = new UrlDownload(context);
				this.urlthread = new Thread(ud);
                                urlthread.start();
                        }
		}
	}

	public void stop(final BundleContext context) throws Exception {
		if (urlthread != null) {
                        // terminate clears the loop flag, and interrupt wakes the worker from its
                        // sleep so it sees the cleared flag without waiting out the minute.
                        ud.terminate();
			urlthread.interrupt();
			urlthread = null;
		}
	}
        public void updated(Dictionary dictionary) throws ConfigurationException {}
}

// Stand-in for ProSyst's log utility, which no registry serves: only the members this bundle calls.
package com.prosyst.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

public class Log {
	private final String level;

	public Log(BundleContext bc) {
		level = bc.getProperty("log.level");
	}

	public int getLogLevel() {
		return level == null ? LogService.LOG_INFO : Integer.parseInt(level);
	}

	public void info(String message) {
		System.out.println(message);
	}

	public void error(String message, Throwable t) {
		System.err.println(message);
		if (t != null) {
			t.printStackTrace();
		}
	}
}

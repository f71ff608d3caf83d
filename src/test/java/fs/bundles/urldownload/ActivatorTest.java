/*
 * Tests the bundle activator against a local HTTP server and a config file written to the path in
 * the UCI_CONFIG environment variable. Each test writes the config, starts a Felix framework,
 * calls Activator.start, then polls what it can observe: the files in the storage directory and
 * the stack traces of live threads. Activator.stop must then end every thread running
 * UrlDownload.run.
 */
package fs.bundles.urldownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

public class ActivatorTest {
	@Test
	public void downloadsListedJarsUntilStopped() throws Exception {
		final byte[] served = new byte[30000];
		new Random().nextBytes(served);
		// Port 0 makes the OS pick a free port, which is read back when the base URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only /new.jar gets the random bytes. Any other path gets "other", so re-fetching
			// present.jar would overwrite it and fail the later check on its contents.
			byte[] body = exchange.getRequestURI().getPath().equals("/new.jar") ? served : "other".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		File storage = Files.createTempDirectory(Paths.get("target"), "storage").toFile();
		File present = new File(storage, "present.jar");
		Files.write(present.toPath(), "present".getBytes());
		Files.write(Paths.get(System.getenv("UCI_CONFIG")), Arrays.asList(
				"osgi.storage_dir='" + storage.getAbsolutePath() + "'",
				"osgi.@bundle_url[0].url='" + url + "/dir/'",
				"osgi.@bundle_url[1].url='" + url + "/present.jar'",
				"osgi.@bundle_url[2].url='" + url + "/new.jar'"));
		Framework framework = startFramework();
		BundleContext context = framework.getBundleContext();
		Activator activator = new Activator();
		activator.start(context);

		File fresh = new File(storage, "new.jar");
		// The download runs on its own thread, so this polls up to 200 times at 100 ms, about 20
		// seconds, until the file holds every served byte.
		for (int i = 0; i < 200 && !(fresh.exists() && Arrays.equals(served, Files.readAllBytes(fresh.toPath()))); i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(served, Files.readAllBytes(fresh.toPath()));
		assertArrayEquals("present".getBytes(), Files.readAllBytes(present.toPath()));

		activator.stop(context);
		for (int i = 0; i < 50 && downloading(""); i++) {
			Thread.sleep(100);
		}
		assertFalse(downloading(""));
		framework.stop();
		server.stop(0);
	}

	@Test
	public void waitsWhenTheStorageDirCannotBeRead() throws Exception {
		Framework framework = startFramework();
		// The storage line is tried in two forms, a directory that does not exist and no
		// storage_dir key at all, and each must leave the download thread sleeping.
		for (String storage : new String[] {"osgi.storage_dir='target/missing'", "osgi.other=''"}) {
			Files.write(Paths.get(System.getenv("UCI_CONFIG")), Arrays.asList(storage,
					"osgi.@bundle_url[0].url='http://127.0.0.1/a.jar'"));
			Activator activator = new Activator();
			activator.start(framework.getBundleContext());
			for (int i = 0; i < 50 && !downloading("Thread.sleep"); i++) {
				Thread.sleep(100);
			}
			// The storage line is the failure message, so a failure names the case that broke.
			assertTrue(storage, downloading("Thread.sleep"));
			activator.stop(framework.getBundleContext());
			for (int i = 0; i < 50 && downloading(""); i++) {
				Thread.sleep(100);
			}
		}
		framework.stop();
	}

	private static Framework startFramework() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", "target/felix-test");
		// onFirstInit wipes target/felix-test on first init, so no bundles are left over from
		// earlier runs.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		return framework;
	}

	/**
	 * A thread counts as downloading when its stack text contains UrlDownload.run and the given
	 * frame. An empty frame matches any such thread.
	 */
	private static boolean downloading(String frame) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			String trace = Arrays.toString(stack);
			if (trace.contains("UrlDownload.run") && trace.contains(frame)) {
				return true;
			}
		}
		return false;
	}
}

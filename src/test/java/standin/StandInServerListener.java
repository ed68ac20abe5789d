package standin;

import java.io.File;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server before the first test, in a JVM of its own as the outside servers would be
 * (Robolectric's security provider must not serve the server's TLS), and stops it after the last.
 */
public class StandInServerListener extends RunListener {

	private Process server;

	@Override
	public void testRunStarted(Description description) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Dstandin.keystore=" + System.getProperty("standin.keystore"), StandInServer.class.getName())
				.inheritIO().start();
		for (int tries = 0; ; tries++) {
			try (Socket probe = new Socket("127.0.0.1", 443)) {
				return;
			} catch (java.io.IOException notYet) {
				if (tries == 100 || !server.isAlive()) {
					throw new IllegalStateException("the stand-in server did not start", notYet);
				}
				Thread.sleep(100);
			}
		}
	}

	@Override
	public void testRunFinished(Result result) throws InterruptedException {
		server.destroy();
		server.waitFor();
	}
}

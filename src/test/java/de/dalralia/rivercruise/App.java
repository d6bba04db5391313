package de.dalralia.rivercruise;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: the stand-in server of stubs/ and the app started as a phone's launcher starts it.
 */
class App {
	private static Process server;

	/** Starts the stand-in server on 127.0.0.1:80, or stops it when up is false. */
	static void server(boolean up) throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
		if (up) {
			File script = new File(System.getProperty("stubs.dir", "stubs"), "server.py");
			server = new ProcessBuilder("python3", script.getPath()).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int tries = 0; ; tries++) {
				try (Socket s = new Socket("127.0.0.1", 80)) {
					return;
				} catch (Exception e) {
					if (tries == 100) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}
	}

	/** The stand-in server, up while a test class runs. */
	static TestRule serverRule() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				server(true);
			}

			@Override
			protected void after() {
				try {
					server(false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/** Runs the main looper, its clock going on, until the condition holds; fails after 30 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches SplashScreenActivity and returns the intent it starts once it is done. */
	static Intent splash() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	/** The splash screen, then the main screen that it starts. */
	static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class, splash()).setup();
	}
}

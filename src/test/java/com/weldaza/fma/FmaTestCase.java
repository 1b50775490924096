/*
 * Before each test a StubServer is started and its base URL is put in the server-address system
 * property; after the test the server is stopped and the property cleared. Subclasses reach the
 * app through app() and credentials(). They set up state with selectGym and signIn, which run real
 * requests through call. call hands the request a listener and then loops in waitFor, which keeps
 * idling the main looper, so that callbacks posted there from the request threads get to run.
 */
package com.weldaza.fma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.AsyncGetGymInfoRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Runs each test against a fresh stand-in server that the app is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FmaTestCase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 is passed, so the address is read back from getBaseUrl instead of being built.
		server = StubServer.start(0);
		System.setProperty(ApplicationConstants.SERVER_URL_PROPERTY, server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so that a later test that starts no server doesn't keep this stopped server's
		// address.
		System.clearProperty(ApplicationConstants.SERVER_URL_PROPERTY);
	}

	/**
	 * A device with Play services, so that start-up registers for push and goes on.
	 */
	protected void installPlayServices() {
		installPlayServices(app());
	}

	/**
	 * Static so that StartApp, which doesn't extend this class, can install the same package.
	 */
	static void installPlayServices(android.content.Context context) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.enabled = true;
		// Registers an enabled package under the Play services name in Robolectric's package
		// manager.
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	protected Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	protected CredentialsManager credentials() {
		return app().getCredentialsManager();
	}

	/**
	 * Runs the main looper until the condition holds; requests are answered on other threads.
	 */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Fifteen-second deadline. The condition is tested right after the first idle, so a
		// condition that already holds returns without sleeping.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails with "timed out" once the deadline passes, rather than looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Runs a request as a screen does and gives what its listener heard: the result, or the
	 * exception (returned, not thrown).
	 */
	protected Object call(AsyncServerRequestTask<?> task) throws Exception {
		// One-element arrays, because the anonymous listener can capture only effectively final
		// locals but has to write the outcome back.
		final Object[] outcome = new Object[1];
		final boolean[] done = new boolean[1];
		((AsyncServerRequestTask<Object>) task).execute(new AsyncServerRequestTask.ServerRequestTaskListener<Object>() {
			@Override
			public void onServerRequestTaskComplete(Object result, String taskTag) {
				outcome[0] = result;
				done[0] = true;
			}

			@Override
			public void onServerRequestTaskError(Exception e, String taskTag) {
				// Errors become the outcome too, so callers tell them apart with instanceof.
				outcome[0] = e;
				done[0] = true;
			}
		});
		// done is set only inside the listener, so the wait ends when either callback has run.
		waitFor(() -> done[0]);
		return outcome[0];
	}

	/**
	 * The gym chosen and its info fetched, as start-up leaves them.
	 */
	protected void selectGym(String gymId) throws Exception {
		credentials().setGymId(gymId);
		// call returns an error instead of throwing it, so this assertion is what fails the test
		// when the server refuses.
		assertTrue(call(new AsyncGetGymInfoRequest("test", gymId, credentials())) instanceof GymInfo);
	}

	/**
	 * The client signed in, as the login screen leaves it.
	 */
	protected void signIn(String username, String password) throws Exception {
		// The cast throws ClassCastException if login failed, because call then returns the
		// exception.
		ValidateLoginResponse response = (ValidateLoginResponse) call(
				new AsyncValidateLoginRequest("test", credentials(), username, password));
		credentials().setClientCredentials(username, password);
		credentials().setClient(response.getClient());
	}
}

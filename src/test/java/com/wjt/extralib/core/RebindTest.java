/*
 * Runs Rebind's four phone-rebinding steps against a fresh StandIn server on a free port, with
 * UserData set to the new account's uid and password. setUp points WJT and NetTools at the server
 * through the bobo.server system property, and tearDown clears it and stops the server. run()
 * calls one step, runs the main looper until onFinish or 20 s, and returns the listener calls in
 * order. Each test therefore checks the outcome and that onStart and onFinish bracket it.
 * aWrongCodeFailsWithTheServiceReason requests the old phone's code before checking a wrong one.
 */
package com.wjt.extralib.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.wjt.extralib.WJT;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import server.StandIn;

/** Rebinding the account's phone against the service stand-in, and the listener order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RebindTest {

	private StandIn server;
	/**
	 * The account whose phone is rebound; the first test reads its phone back from the server's
	 * record.
	 */
	private StandIn.Account account;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port, read back through port().
		server = StandIn.start(0);
		pointAt("127.0.0.1:" + server.port());
		account = server.addAccount("13800000001", "secret1");
		// The singleton's uid and password are set to the new account, as a signed-in session
		// would have them.
		UserData ud = UserData.getInstance();
		ud.kcid = account.uid;
		ud.password = "secret1";
	}

	@After
	public void tearDown() {
		// Cleared so later tests do not inherit this server address.
		System.clearProperty("bobo.server");
		server.stop();
	}

	/** As BoBoApplication.onCreate: WJT.init builds BaseUrl from the setting, NetTools takes it. */
	private static void pointAt(String hostPort) {
		System.setProperty("bobo.server", hostPort);
		WJT.init(RuntimeEnvironment.getApplication(), "203.0.113.10", 2011, false);
		// NetTools takes the base URL WJT just built, with channel 1239 and version 2.0.
		NetTools.init(WJT.BaseUrl, "1239", "2.0");
	}

	@Test
	public void rebindsThePhoneStepByStep() {
		// Step 0 takes no argument. Step 1 takes the code sent to the old phone, step 2 the new
		// phone, and step 3 the code sent to the new phone.
		assertEquals("[onStart, onGetOldPhoneCodeSuccess, onFinish]", run(0, null));
		assertEquals("[onStart, onCheckOldPhoneCodeSuccess, onFinish]",
				run(1, server.codes.get("13800000001")));
		assertEquals("[onStart, onGetNewPhoneCodeSuccess, onFinish]", run(2, "13900000002"));
		assertEquals("[onStart, onBindNewPhoneSuccess, onFinish]",
				run(3, server.codes.get("13900000002")));
		// After the last step the server's record holds the new phone.
		assertEquals("13900000002", account.phone);
	}

	@Test
	public void aWrongCodeFailsWithTheServiceReason() {
		run(0, null);
		// A code the server never issued; onFailed carries the server's reason, and onFinish still
		// follows.
		assertEquals("[onStart, onFailed 验证码错误, 请重新获取, onFinish]", run(1, "000000x"));
	}

	@Test
	public void noServiceFailsAndStillFinishes() throws Exception {
		// Binding port 0 finds a free port. Closing the socket leaves nothing listening there, so
		// the connection fails.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		pointAt("127.0.0.1:" + port);
		assertEquals("[onStart, onFailed 网络连接失败，请检查网络后重试, onFinish]", run(0, null));
	}

	/** Runs one step as the rebind fragments call it and returns the listener calls in order. */
	private String run(int step, String arg) {
		final List<String> calls = new ArrayList<String>();
		Rebind.RebindListener l = new Rebind.RebindListener() {
			public void onStart() { calls.add("onStart"); }
			public void onFailed(String reason) { calls.add("onFailed " + reason); }
			public void onFinish() { calls.add("onFinish"); }
			public void onGetOldPhoneCodeSuccess() { calls.add("onGetOldPhoneCodeSuccess"); }
			public void onCheckOldPhoneCodeSuccess() { calls.add("onCheckOldPhoneCodeSuccess"); }
			public void onGetNewPhoneCodeSuccess() { calls.add("onGetNewPhoneCodeSuccess"); }
			public void onBindNewPhoneSuccess() { calls.add("onBindNewPhoneSuccess"); }
		};
		// Any step number above 2 runs the final bind.
		switch (step) {
		case 0: Rebind.getOldPhoneCode(l); break;
		case 1: Rebind.checkOldPhoneCode(arg, l); break;
		case 2: Rebind.getNewPhoneCode(arg, l); break;
		default: Rebind.bindNewPhone(arg, l); break;
		}
		// The 20 s deadline means a missing onFinish returns the calls recorded so far instead of
		// hanging, and the assertion then fails.
		long end = System.currentTimeMillis() + 20000;
		while (!calls.contains("onFinish") && System.currentTimeMillis() < end) {
			// Listener calls posted to the main looper arrive only when it is idled. The 5 ms
			// sleep lets work outside it move on, and an interrupt just ends that sleep early.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		return calls.toString();
	}
}

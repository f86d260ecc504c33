/*
 * Drives NetTools directly against a StandIn server on a free port. It covers an SMS code request,
 * registration with that code, sign-in by phone and a balance query, then a refused sign-in and a
 * sign-in with no server. NetTools.init in setUp sets the base URL, channel and version used by
 * every instance. Registration and sign-in each get their own NetTools, so lastResultSuccess and
 * lastResultCode reflect only that object's request.
 */
package com.wjt.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandIn;

/** Registration, sign-in and balance through NetTools against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetToolsTest {

	/**
	 * Null once noServerGives404 has stopped it, so tearDown skips a second stop.
	 */
	private StandIn server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start(0);
		// The channel and version given here appear in every logged request.
		NetTools.init("http://127.0.0.1:" + server.port() + "/", "1239", "2.0");
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void registeredAccountLogsInAndSeesItsBalance() throws Exception {
		ContentValues ask = new ContentValues();
		ask.put("phone", "13800138000");
		ask.put("timestamp", System.currentTimeMillis());
		// The reply is not checked; what matters is that the server records the code it sent in
		// codes.
		NetTools.getInstance().requestAction("getSMSVerify", ask);

		// as BaseRLActivity.autoRegistAction
		NetTools reg = new NetTools();
		ContentValues user = new ContentValues();
		user.put("sn", "0000");
		user.put("imei", "008613800138000");
		// String concatenation gives "0000138001380001".
		user.put("uid", "000013800138000" + 1L);
		user.put("phone", "13800138000");
		user.put("pwd", "secret1");
		user.put("vcode", server.codes.get("13800138000"));
		user.put("timestamp", 1L);
		JSONObject json = reg.requestAction("smsreg", user);
		assertTrue(reg.lastResultSuccess);
		// The new account is reported as a first registration.
		assertEquals("1", json.get("first").toString());
		String uid = json.get("uid").toString();

		// as BaseRLActivity.loginAction, with the phone as the account
		NetTools login = new NetTools();
		login.setAccount("13800138000", "secret1");
		json = login.requestAction("login");
		assertTrue(login.lastResultSuccess);
		assertEquals("0", login.lastResultCode);
		// Signed in by phone, the server answers with kcid equal to the uid registration returned.
		assertEquals(uid, "" + json.get("kcid"));
		String sent = server.received.get(server.received.size() - 1);
		// The logged request has keys in alphabetical order, the HttpRequest.INVITE value, and the
		// password as given.
		assertEquals("login {channel=1239, invite=" + HttpRequest.INVITE
				+ ", pwd=secret1, uid=13800138000, version=2.0}", sent);

		// as BoBoApplication.updateBalance
		ContentValues balance = new ContentValues();
		balance.put("newClient", 1);
		balance.put("uid", uid);
		balance.put("pwd", "secret1");
		// The shared instance, configured by init in setUp, is used for the balance query.
		json = NetTools.getInstance().requestAction("search_balance", balance);
		// A new account has zero balance, zero call time, no packages, and the registered phone.
		assertEquals("0.00", json.get("balance").toString());
		assertEquals(0, Integer.parseInt(json.get("calltime").toString()));
		assertEquals(0, json.getJSONArray("packagelist").length());
		assertEquals("13800138000", json.get("phone").toString());
	}

	@Test
	public void wrongPasswordIsRefusedWithTheReason() throws Exception {
		server.addAccount("13900139000", "right1");
		NetTools login = new NetTools();
		login.setAccount("13900139000", "wrong1");
		JSONObject json = login.requestAction("login");
		assertFalse(login.lastResultSuccess);
		// A refusal gives code -1, with the server's reason in the returned JSON.
		assertEquals("-1", login.lastResultCode);
		assertEquals("密码错误, 请重新输入", json.getString("reason"));
	}

	@Test
	public void noServerGives404() {
		server.stop();
		// Nulled so tearDown does not stop the server twice.
		server = null;
		NetTools login = new NetTools();
		login.setAccount("13900139000", "right1");
		// With nothing listening, the result is null and the code is "404", although no HTTP reply
		// came.
		assertNull(login.requestAction("login"));
		assertFalse(login.lastResultSuccess);
		assertEquals("404", login.lastResultCode);
	}
}

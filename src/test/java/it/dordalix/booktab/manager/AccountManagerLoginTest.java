/*
 * Checks AccountManager.testLogin end to end by collecting its callbacks in an Answer and waiting
 * on the main looper until one of them arrives. The three cases are a correct password, a wrong
 * one and an unreachable server.
 */
package it.dordalix.booktab.manager;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login check the login screen makes (AccountManager.testLogin, the provider's checkLogin
 * over the HTTP client) against the backend stand-in: the account, or the error the server or
 * the network gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerLoginTest {

	/** What the login check answered. */
	static class Answer implements OnLoginListener {
		/**
		 * Stays null unless onLoginSuccess ran.
		 */
		JSONObject account;
		/**
		 * Boxed so that null means no error arrived; an int would default to 0.
		 */
		Integer code;
		String message;

		@Override
		public void onLogin(boolean logged) {
		}

		@Override
		public void onLoginSuccess(JSONObject account) {
			this.account = account;
		}

		@Override
		public void onLoginError(int code, String message) {
			this.code = code;
			this.message = message;
		}

		boolean arrived() {
			return account != null || code != null;
		}
	}

	@Before
	public void pointAtBackend() {
		TestBackend.start(app());
	}

	private static Answer testLogin(String username, String password) {
		Answer answer = new Answer();
		new AccountManager(app()).testLogin(username, password, answer);
		// Fails the test if neither callback arrives within 10 s of running the main looper.
		assertTrue("no answer", AppDriver.idleUntil(answer::arrived, 10000));
		return answer;
	}

	@Test
	public void rightPasswordGetsTheAccountFromTheServer() throws Exception {
		Answer answer = testLogin("studente@example.com", "studente");
		assertNull(answer.code);
		assertEquals("studente@example.com", answer.account.getString("username"));
		assertEquals("student", answer.account.getString("role"));
	}

	@Test
	public void wrongPasswordGetsTheServersErrorAndMessage() {
		Answer answer = testLogin("studente@example.com", "sbagliata");
		assertNull(answer.account);
		// The server's rejection comes through with its own negative code and message, not a
		// network failure.
		assertEquals(-20, (int) answer.code);
		assertEquals("Il nome utente e/o la password sono errati.", answer.message);
	}

	@Test
	public void unreachableServerIsANetworkError() {
		// a loopback port nothing listens on
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_test_url", "http://127.0.0.1:1").commit();
		Answer answer = testLogin("studente@example.com", "studente");
		// A refused connection yields this code; the message is left unchecked.
		assertEquals(-2000, (int) answer.code);
	}
}

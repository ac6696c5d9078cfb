/*
 * Drives the account flows through Robolectric, starting each test from TestBackend.start(app()).
 * shelf() boots MainActivity from the launcher intent and follows it to the shelf. loggedInShelf()
 * stores credentials first, so the shelf logs itself in. loginScreen() and logIn() reach
 * LoginNgActivity from the shelf's menu. follow() chains screens by starting whatever intent the
 * previous activity fired, and AppDriver.idleUntil waits with a timeout for anything the server
 * answers. Results are read back from AccountManager, VolumeManager, AppManager, the server's
 * recorded device tokens and the latest dialog or toast.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.editori.Loescher;
import it.dordalix.booktab.fragments.EditoriFragment;
import it.dordalix.booktab.fragments.MenuAboutFragment;
import it.dordalix.booktab.fragments.MenuAccountFragment;
import it.dordalix.booktab.fragments.MenuCloudFragmentZ;
import it.dordalix.booktab.fragments.MenuSegnalibriFragment;
import it.dordalix.booktab.fragments.MenuSettingsCustomFragment;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.StorageManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import com.google.android.gcm.GCMRegistrar;

import stubserver.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * What the shelf's account menu offers, against the backend stand-in: log in, register, the
 * account panel with its publishers, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Only used as shelf-content probes: FREE_BOOK's volume is what loggedInShelf waits for,
	 * STUDENT_BOOK is checked after the student's login and after linking a publisher.
	 */
	private static final String FREE_BOOK = "9780000000001";
	private static final String STUDENT_BOOK = "9780000000002";

	/**
	 * Runs before each test, so every test talks to a TestBackend whose server() the tests later
	 * query for device tokens and change publisher passwords on.
	 */
	@Before
	public void pointAtBackend() {
		TestBackend.start(app());
	}

	@Test
	public void goodCredentialsLandOnTheShelfWithTheUsersBooks() {
		// The address starts with a capital letter, and the assertions below still expect a
		// logged-in shelf with this user's book.
		LoginNgActivity login = logIn(shelf(), "Studente@example.com", "studente");

		// The login finishes by starting MainActivity, which in turn starts the shelf; the two
		// follow() calls walk that chain.
		Activity main = follow(login);
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(new AccountManager(app()).isLogged());
		assertEquals(BookGridNewActivity.class, follow(main).getClass());
		// The book list arrives after the shelf is up, so the volume is polled for up to 10000 ms
		// rather than read once.
		assertTrue("the user's book is not on the shelf",
				AppDriver.idleUntil(() -> new VolumeManager(app()).getVolume(STUDENT_BOOK) != null, 10000));
	}

	@Test
	public void aLoginSendsTheDevicesPushTokenToTheServer() {
		logIn(shelf(), "studente@example.com", "studente");
		// A non-empty registration id here means MainActivity registered the device during the
		// login flow.
		String token = GCMRegistrar.getRegistrationId(app());
		assertFalse("MainActivity registered no device", token.isEmpty());
		// Each recorded entry is a map of the request's query parameters; the test needs one
		// carrying both this token and this username.
		assertTrue(AppDriver.idleUntil(() -> TestBackend.server().deviceTokens().stream().anyMatch(qs ->
				token.equals(qs.get("token")) && "studente@example.com".equals(qs.get("username"))), 10000));
	}

	@Test
	public void theOlderLoginFormSendsTheTokenOfADeviceAlreadyRegistered() {
		// Registering before the form opens gives the device a token already, which the older
		// LoginActivity is expected to send with its login.
		GCMRegistrar.register(app(), "mittente");
		String token = GCMRegistrar.getRegistrationId(app());
		// LoginActivity is started directly from an intent instead of from the shelf's menu.
		LoginActivity login = AppDriver.<LoginActivity>start(new Intent(app(), LoginActivity.class)).get();
		type(login, R.id.login_email, "studente@example.com");
		type(login, R.id.login_password, "studente");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(AppDriver.idleUntil(() -> TestBackend.server().deviceTokens().stream().anyMatch(qs ->
				token.equals(qs.get("token")) && "studente@example.com".equals(qs.get("username"))), 10000));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordShowTheirMessages() {
		LoginNgActivity login = loginScreen(shelf());
		// btn_login_2 moves the login screen to its sign-in step, where et_email, et_password and
		// btn_login live.
		login.findViewById(R.id.btn_login_2).performClick();
		login.findViewById(R.id.btn_login).performClick();
		// Empty fields are rejected on the device: the dialog is there right after the click, with
		// no wait.
		assertEquals("Lo username e la password devono essere compilati", message());

		type(login, R.id.et_email, "studente@example.com");
		type(login, R.id.et_password, "sbagliata");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password is only known once the server answers, so this message is polled for up
		// to 10000 ms.
		assertTrue(AppDriver.idleUntil(() -> "Il nome utente e/o la password sono errati.".equals(message()), 10000));
		// The button comes back enabled after the failed attempt, so the user can try again.
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		assertFalse(new AccountManager(app()).isLogged());
	}

	@Test
	public void theForgotPasswordAndWhatIsLinksOpenTheirPagesInTheBrowser() {
		LoginNgActivity login = loginScreen(shelf());
		login.findViewById(R.id.btn_login_2).performClick();
		login.findViewById(R.id.tv_lost_password).performClick();
		// getNextStartedActivity hands out started intents in order, so this is the
		// forgot-password link's and the next call gets the other link's.
		Intent forgot = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forgot.getAction());
		assertTrue(forgot.getDataString().endsWith("/hai-dimenticato-la-password/"));
		login.findViewById(R.id.tv_whats_zd).performClick();
		assertTrue(shadowOf(login).getNextStartedActivity().getDataString().endsWith("/zaino-digitale/"));
	}

	@Test
	public void registeringMakesAUserTheServerThenAccepts() {
		LoginNgActivity login = loginScreen(shelf());
		login.findViewById(R.id.btn_login_3).performClick();
		// System.nanoTime() gives each run its own address to register.
		String email = "nuovo" + System.nanoTime() + "@example.com";
		type(login, R.id.et_email, email);
		// The second address differs on purpose; the mismatch is reported at once, before anything
		// is sent.
		type(login, R.id.et_email2, "altro@example.com");
		type(login, R.id.et_password, "segreta");
		type(login, R.id.et_password2, "segreta");
		login.findViewById(R.id.btn_register).performClick();
		assertEquals("Gli indirizzi e-mail non coincidono.", message());

		// With both addresses equal the same form is sent again and this time leads on to
		// MainActivity.
		type(login, R.id.et_email2, email);
		login.findViewById(R.id.btn_register).performClick();
		Activity main = follow(login);
		assertEquals(MainActivity.class, main.getClass());
		// The shelf this starts is where the new account's session gets opened.
		follow(main);
		// the new account opens a session on the server with its password
		AccountManager accounts = new AccountManager(app());
		assertTrue(AppDriver.idleUntil(() -> accounts.getSessionId() != null, 10000));
		assertEquals(email, accounts.getAccount().getUsername());
	}

	@Test
	public void linkingAPublisherAndUnlinkingIt() {
		BookGridNewActivity shelf = loggedInShelf("docente@example.com", "docente");
		MenuAccountFragment panel = accountPanel(shelf);
		AccountManager accounts = new AccountManager(app());

		// The status button on the publisher's row opens EditoriFragment on top of the flip bar.
		loescherRow(panel).findViewById(R.id.button_editore_status).performClick();
		EditoriFragment editore = topPanel(shelf, EditoriFragment.class);
		type(editore.getView(), R.id.editor_username, "prof.rossi");
		type(editore.getView(), R.id.editor_password, "loescher");
		editore.getView().findViewById(R.id.btn_editor_login).performClick();
		// The toast appears only after the server accepted the publisher credentials.
		assertTrue(AppDriver.idleUntil(() -> "Connessione effettuata!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(accounts.getAccount().isLinkedEditor(Loescher.ID));
		// back on the account panel, whose list the server refreshed
		assertTrue(AppDriver.idleUntil(() -> panel.isVisible() && loescherRow(panel) != null
				&& "prof.rossi".equals(text(loescherRow(panel), R.id.tv_editore_account)), 10000));
		// the publisher's books reach the shelf
		assertTrue(AppDriver.idleUntil(() -> new VolumeManager(app()).getVolume(STUDENT_BOOK) != null, 10000));

		// With the publisher linked, the same button now opens the page in its logged-in form,
		// naming the linked user.
		loescherRow(panel).findViewById(R.id.button_editore_status).performClick();
		editore = topPanel(shelf, EditoriFragment.class);
		assertEquals("Sei connesso come prof.rossi", text(editore.getView(), R.id.editor_logged_username));
		editore.getView().findViewById(R.id.btn_editor_logout).performClick();
		// Unlinking first asks for confirmation; only the positive button goes on to the server.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message().startsWith("Scollegando"));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.idleUntil(() -> !new AccountManager(app()).getAccount().isLinkedEditor(Loescher.ID), 10000));
		assertEquals("Disconnessione effettuata!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPublisherPasswordChangedAtThePublisherHidesItsBooksUntilItIsGivenAgain() throws Exception {
		BookGridNewActivity shelf = loggedInShelf("docente@example.com", "docente");
		// Links the publisher straight through AccountManager, without the panel; the first
		// argument is passed as null.
		new AccountManager(app()).editorAccountLogin(null, "prof.rossi", "loescher", Loescher.ID);
		assertTrue(AppDriver.idleUntil(() -> new AccountManager(app()).getAccount().isLinkedEditor(Loescher.ID), 10000));
		// A refresh fetches the book list again, now with the linked publisher's books.
		shadowOf(shelf).clickMenuItem(R.id.mn_refresh);
		assertTrue(AppDriver.idleUntil(() -> new VolumeManager(app()).getVolumes(false).contains(STUDENT_BOOK), 10000));
		BackendServer server = TestBackend.server();
		// From here the stored publisher password no longer matches the server's.
		server.changePublisherPassword(Loescher.ID, "prof.rossi", "nuova");
		// The finally block puts the server's password back and unlinks the publisher, whatever
		// the assertions in between did.
		try {
			shadowOf(shelf).clickMenuItem(R.id.mn_refresh);
			// the publisher's page opens on its password, over the account panel
			EditoriFragment editore = topPanel(shelf, EditoriFragment.class);
			assertTrue(message().startsWith("La password dell'account prof.rossi"));
			// With the link refused, the page shows only its login part: the logout block is GONE.
			assertEquals(View.GONE, editore.getView().findViewById(R.id.editore_logout_block).getVisibility());
			assertFalse(new VolumeManager(app()).getVolumes(false).contains(STUDENT_BOOK));

			type(editore.getView(), R.id.editor_password, "nuova");
			editore.getView().findViewById(R.id.btn_editor_login).performClick();
			assertTrue(AppDriver.idleUntil(() -> new VolumeManager(app()).getVolumes(false).contains(STUDENT_BOOK), 10000));
			// A successful new password closes the publisher page and leaves the account panel on
			// top again.
			topPanel(shelf, MenuAccountFragment.class);
		} finally {
			server.changePublisherPassword(Loescher.ID, "prof.rossi", "loescher");
			new AccountManager(app()).editorAccountLogout(Loescher.ID);
			AppDriver.idleUntil(() -> !new AccountManager(app()).getAccount().isLinkedEditor(Loescher.ID), 10000);
		}
	}

	@Test
	public void aPasswordChangedOnTheServerEndsTheStoredLogin() {
		// stored credentials without a session, whose password the server no longer takes
		new AccountManager(app()).setLogin("studente@example.com", "vecchia", "studente@example.com", 0, "student");
		BookGridNewActivity shelf = shelf();
		// The shelf's own login attempt with the stored credentials fails on the server and ends
		// in this dialog.
		assertTrue(AppDriver.idleUntil(() -> "Le credenziali inserite non sono più valide.".equals(message()), 10000));
		// Confirming the dialog sends the user back to MainActivity with the stored login cleared.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = AppDriver.nextStarted(shelf, 5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(new AccountManager(app()).isLogged());
	}

	@Test
	public void theAccountPanelShowsTheUserAndLoggingOutReturnsToMainActivityLoggedOut() {
		BookGridNewActivity shelf = loggedInShelf("studente@example.com", "studente");
		MenuAccountFragment panel = accountPanel(shelf);
		assertEquals("studente@example.com", text(panel.getView(), R.id.tv_account));
		// The count is the one shown for this user, whose library holds two books.
		assertEquals("Ci sono 2 libri nella tua libreria", text(panel.getView(), R.id.tv_volumes_count));
		// eight quick taps on the account name switch developer mode on
		for (int i = 0; i < 8; i++) panel.getView().findViewById(R.id.tv_account).performClick();
		assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.tv_account_dev).getVisibility());

		// btn_account is the logout button: it finishes the shelf and starts MainActivity.
		panel.getView().findViewById(R.id.btn_account).performClick();
		Intent next = AppDriver.nextStarted(shelf, 5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(shelf.isFinishing());
		AccountManager accounts = new AccountManager(app());
		assertFalse(accounts.isLogged());
		// Logging out keeps the username as the last valid one, while isLogged() turns false.
		assertEquals("studente@example.com", accounts.getLastValidUsername());
	}

	@Test
	public void theShelfsMenuItemsOpenTheirSlideMenusAndMenuTogglesTheLastOne() {
		BookGridNewActivity shelf = loggedInShelf("studente@example.com", "studente");
		// Each menu item replaces whatever panel is on top of rl_flipbar; topPanel checks the new
		// one arrived.
		shadowOf(shelf).clickMenuItem(R.id.mn_segnalibri);
		topPanel(shelf, MenuSegnalibriFragment.class);
		shadowOf(shelf).clickMenuItem(R.id.mn_cloud);
		topPanel(shelf, MenuCloudFragmentZ.class);
		shadowOf(shelf).clickMenuItem(R.id.mn_about_onflipbar);
		topPanel(shelf, MenuAboutFragment.class);
		shadowOf(shelf).clickMenuItem(R.id.mn_settings);
		topPanel(shelf, MenuSettingsCustomFragment.class);

		// With a panel showing, mn_flipbar closes it: the fragment is removed and the container
		// hidden.
		shadowOf(shelf).clickMenuItem(R.id.mn_flipbar);
		assertTrue(AppDriver.idleUntil(() -> shelf.getFragmentManager().findFragmentById(R.id.rl_flipbar) == null, 5000));
		assertEquals(View.GONE, shelf.findViewById(R.id.rl_flipbar).getVisibility());
		// Pressed again, mn_flipbar brings back the last panel shown, settings here, not the
		// account panel.
		shadowOf(shelf).clickMenuItem(R.id.mn_flipbar);
		topPanel(shelf, MenuSettingsCustomFragment.class);
	}

	@Test
	public void anotherUserLoggingInWipesThePreviousUsersCloudSaves() throws Exception {
		BookGridNewActivity shelf = loggedInShelf("studente@example.com", "studente");
		AppManager states = new AppManager((BooktabApplication) app());
		// A cloud save owned by the first user, made current so that the wipe has both a state and
		// a current state to clear.
		states.putState("salvataggio-studente", new JSONObject().put("created_at", "2020-01-01T00:00:00+0000").put("updated_at", "2020-01-01T00:00:00+0000"));
		states.setCurrentState("salvataggio-studente");
		accountPanel(shelf).getView().findViewById(R.id.btn_account).performClick();
		// Logout starts MainActivity, which starts a logged-out shelf: two follow() steps.
		BookGridNewActivity loggedOut = (BookGridNewActivity) follow(follow(shelf));

		LoginNgActivity login = logIn(loggedOut, "docente@example.com", "docente");
		// message() is null until a dialog exists; String.valueOf turns that into "null", which
		// fails startsWith instead of throwing, so polling continues.
		assertTrue(AppDriver.idleUntil(() -> String.valueOf(message()).startsWith("Su questo dispositivo era collegato l'utente studente@example.com"), 10000));
		// Confirming the warning lets the login go on and clears the previous user's saves.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull("the login did not complete", AppDriver.nextStarted(login, 10000));
		// Both the saved state and the current-state pointer are gone after the other user logged
		// in.
		assertNull(new AppManager((BooktabApplication) app()).getState("salvataggio-studente"));
		assertNull(new AppManager((BooktabApplication) app()).getCurrentState());
	}

	// ---------------------------------------------------------------------------------------

	/** The shelf a fresh install reaches from the launcher. */
	private static BookGridNewActivity shelf() {
		// a device with free space (Robolectric's file systems report none), as the next start checks it
		ShadowStatFs.registerStats(new StorageManager(app()).getCurrentStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		AppDriver.bindable(ResourceDownloaderService.class);
		MainActivity main = AppDriver.<MainActivity>start(AppDriver.launcherIntent()).get();
		// Storage permission is granted on MainActivity before following it, since the shelf is
		// what it starts next.
		AppDriver.grantStorage(main);
		return (BookGridNewActivity) follow(main);
	}

	/** The shelf of a user who logged in before (the state a finished login leaves). */
	private static BookGridNewActivity loggedInShelf(String username, String password) {
		// Stored before the shelf starts, so the shelf's start performs the login itself.
		new AccountManager(app()).setLogin(username, password, username, 0, "student");
		BookGridNewActivity shelf = shelf();
		// logged in, with the book list loaded
		assertTrue(AppDriver.idleUntil(() -> new AccountManager(app()).getSessionId() != null
				&& new VolumeManager(app()).getVolume(FREE_BOOK) != null, 10000));
		return shelf;
	}

	private static LoginNgActivity loginScreen(BookGridNewActivity shelf) {
		// mn_login on the shelf starts LoginNgActivity, which follow() then runs.
		shadowOf(shelf).clickMenuItem(R.id.mn_login);
		return (LoginNgActivity) follow(shelf);
	}

	/** The login screen's sign-in step, with these credentials sent. */
	private static LoginNgActivity logIn(BookGridNewActivity shelf, String email, String password) {
		LoginNgActivity login = loginScreen(shelf);
		login.findViewById(R.id.btn_login_2).performClick();
		type(login, R.id.et_email, email);
		type(login, R.id.et_password, password);
		// Returns right after the click without waiting; callers wait for whatever outcome they
		// check.
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** The shelf's "Menu" item opens the account panel, which loads the publishers from the server. */
	private static MenuAccountFragment accountPanel(BookGridNewActivity shelf) {
		// When no panel was shown before, mn_flipbar opens the account panel.
		shadowOf(shelf).clickMenuItem(R.id.mn_flipbar);
		MenuAccountFragment panel = topPanel(shelf, MenuAccountFragment.class);
		// Waits until the container is visible and at least one publisher row exists, so callers
		// can look up rows at once.
		assertTrue(AppDriver.idleUntil(() -> panel.getView().findViewById(R.id.sv_container).getVisibility() == View.VISIBLE
				&& ((ViewGroup) panel.getView().findViewById(R.id.editors_list)).getChildCount() > 0, 10000));
		return panel;
	}

	/**
	 * Finds the row by its description text; returns null while the list lacks it, which is why
	 * the wait in linkingAPublisherAndUnlinkingIt checks for null.
	 */
	private static View loescherRow(MenuAccountFragment panel) {
		ViewGroup list = panel.getView().findViewById(R.id.editors_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Loescher editore srl".equals(text(list.getChildAt(i), R.id.tv_editore_description))) return list.getChildAt(i);
		}
		return null;
	}

	/** The panel shown on top in the shelf's right flip bar. */
	private static <T extends Fragment> T topPanel(Activity activity, Class<T> type) {
		// The wait's result is ignored on purpose: the assertion below then fails with the
		// fragment actually on top in its message.
		AppDriver.idleUntil(() -> type.isInstance(activity.getFragmentManager().findFragmentById(R.id.rl_flipbar)), 5000);
		Fragment panel = activity.getFragmentManager().findFragmentById(R.id.rl_flipbar);
		assertTrue("on top: " + panel, type.isInstance(panel));
		return type.cast(panel);
	}

	/** The activity the app started from this one, running. */
	private static Activity follow(Activity from) {
		// Waits up to 10000 ms for an intent the activity started; none fails with the starting
		// activity's class name.
		Intent next = AppDriver.nextStarted(from, 10000);
		assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
		return AppDriver.start(next).get();
	}

	/**
	 * Sets the text directly on the field found in the activity; no key events are sent.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Same as the activity overload, for fields inside a fragment's root view.
	 */
	private static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null when no dialog has been shown yet, which the polling checks rely on.
	 */
	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}

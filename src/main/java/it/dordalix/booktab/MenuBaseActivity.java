/*
 * Runs the side panels (flipbars) shared by the screens that extend it, and also handles logout,
 * error dialogs and user feedback. The toolbar items and most open-callbacks lead to
 * handleSlideMenu(int). That method records the chosen right panel in mSlideMenuIndex, then builds
 * the panel and shows it through showFlipbar. Child panels from onOpenFragment are added on the
 * back stack above the right panel. doCloseFlipbar empties that back stack before removing the
 * right panel, so no child outlives it. onCreate creates the managers and the FragmentManager that
 * every other method uses. Subclasses supply doCompleteLogout and may override getVolumeId,
 * getVolume and buildCurrentViewInfoForFeedback.
 */
package it.dordalix.booktab;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import it.dordalix.booktab.activity.LockedActivity;
import it.dordalix.booktab.analytic.events.base.LogoutEvent;
import it.dordalix.booktab.dialogs.UserFeedbackDialog;
import it.dordalix.booktab.editori.Editore;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.element.UserFeedback;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.fragments.EditoriFragment;
import it.dordalix.booktab.fragments.MapsBookFragment;
import it.dordalix.booktab.fragments.MenuAboutFragment;
import it.dordalix.booktab.fragments.MenuAccountFragment;
import it.dordalix.booktab.fragments.MenuAppuntiFragment;
import it.dordalix.booktab.fragments.MenuClassiVirtualiFragment;
import it.dordalix.booktab.fragments.MenuCloudFragmentZ;
import it.dordalix.booktab.fragments.MenuEditoriFragment;
import it.dordalix.booktab.fragments.MenuMapsFragment;
import it.dordalix.booktab.fragments.MenuQuadernoPlusFragment;
import it.dordalix.booktab.fragments.MenuSegnalibriFragment;
import it.dordalix.booktab.fragments.MenuSettingsCustomFragment;
import it.dordalix.booktab.fragments.MenuTextSearchFragment;
import it.dordalix.booktab.fragments.MenuVolumesMapsFragment;
import it.dordalix.booktab.fragments.TocFragment;
import it.dordalix.booktab.interfaces.ErrorDialogInterface;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.EditoriManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base delle activity con i pannelli laterali (flipbar): a destra account, editori, segnalibri,
 * cloud, mappe, informazioni, impostazioni, appunti, Quaderno Plus, classi virtuali e ricerca nel
 * testo; a sinistra indice e mappe del libro. Ogni pannello si apre in R.id.rl_flipbar o
 * R.id.rl_flipbar_left del layout dell'activity; i pannelli figli (onOpenFragment) si aprono sopra il
 * pannello destro, che resta nascosto sotto di loro finché onCloseFragment non li chiude.
 */
public abstract class MenuBaseActivity extends BooktabBaseActivity implements MenuFragmentInterface, ErrorDialogInterface, UserFeedbackDialog.UserFeedbackDialogListener {

	/**
	 * For the right panel, any index with no case in handleSlideMenu's switch opens the account
	 * panel, including MENU_VOLUME_MAPS (8), MENU_TOC (12) and unknown values. For the left panel,
	 * only MENU_VOLUME_MAPS opens the book maps and every other index opens the table of contents.
	 * Note that MENU_VOLUME_MAPS (8) and MENU_VOLUMES_MAPS (11) are different panels.
	 */
	public static final int MENU_ACCOUNT = 0;
	public static final int MENU_EDITORI = 1;
	public static final int MENU_APPUNTI = 2;
	public static final int MENU_SEGNALIBRI = 3;
	public static final int MENU_CLOUD = 4;
	public static final int MENU_QUADERNO_PLUS = 5;
	public static final int MENU_CLASSI_VIRTUALI = 6;
	public static final int MENU_MAPS = 7;
	public static final int MENU_VOLUME_MAPS = 8;
	public static final int MENU_ABOUT = 9;
	public static final int MENU_SETTINGS = 10;
	public static final int MENU_VOLUMES_MAPS = 11;
	public static final int MENU_TOC = 12;
	public static final int MENU_TEXT_SEARCH = 13;

	/**
	 * The account panel is added under MenuAccountFragment.FRAGMENT_TAG_NAME instead of
	 * TAG_FLIPBAR; every other right panel uses TAG_FLIPBAR.
	 */
	private static final String TAG_FLIPBAR = "f_flipbar";
	private static final String TAG_FLIPBAR_LEFT = "f_flipbar_left";

	/**
	 * Il pannello destro che handleSlideMenu() apre: l'ultimo chiesto, o quello che doCloseFlipbar
	 * indica (DO_NOT_CHANGE_INDEX lo lascia com'è).
	 */
	private int mSlideMenuIndex = MENU_ACCOUNT;

	protected AccountManager mAccountManager;
	protected Account mCurrentAccount;
	protected VolumeManager mBookManager;
	protected AppManager mAppManager;
	protected FragmentManager mFragmentManager;
	protected ProgressBar mProgressbar;
	protected Toolbar mToolbar;
	/**
	 * Set when the feedback dialog opens and read when feedback is sent; it stays empty if no
	 * capture was taken or if the capture failed.
	 */
	protected String mUserFeedbackScreenshotFilePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAccountManager = new AccountManager(this);
		// A snapshot taken at creation; within this class only doLogout replaces it.
		mCurrentAccount = mAccountManager.getAccount();
		mBookManager = new VolumeManager(this);
		mBookManager.setBooktabApiProvider(mApiProvider);
		mAppManager = new AppManager(mApplication);
		// This is the android.app FragmentManager, because the panels are android.app.Fragment
		// instances.
		mFragmentManager = getFragmentManager();
	}

	/**
	 * Chiamato a logout completato: ogni activity torna dove deve (di solito MainActivity).
	 */
	protected abstract void doCompleteLogout();

	/**
	 * Informazioni sulla schermata corrente per il feedback dell'utente.
	 */
	protected JSONObject buildCurrentViewInfoForFeedback() {
		// By default the feedback carries an empty object as its screen information.
		return new JSONObject();
	}

	protected void doLogout() {
		// The event is built before logging out so that it still gets the outgoing user's
		// username. After resetLogin, mCurrentAccount is refreshed to whatever account the manager
		// then returns.
		new LogoutEvent(mContext, mApplication.getSessionId(), mCurrentAccount.getUsername());
		mAccountManager.logout();
		mAccountManager.resetLogin();
		mCurrentAccount = mAccountManager.getAccount();
		doCompleteLogout();
	}

	public void setProgressBar(boolean show, ProgressBar progressBar) {
		// The bar is remembered, even when null, so that a later doChangeProgessBarVisibility
		// toggles this same bar; with null nothing is shown or hidden.
		mProgressbar = progressBar;
		if (mProgressbar != null) mProgressbar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onLogout() {
		// When offline, logout is refused with a dialog and false, and the panels stay as they
		// are.
		if (!isOnline()) {
			new AlertDialog.Builder(this).setTitle("Attenzione")
					.setMessage("L'operazione richiesta non può essere completata in assenza di connessione a internet.")
					.setPositiveButton("OK", null).show();
			return false;
		}
		// Panels and their children are closed before the logout, and the remembered panel index
		// is kept.
		doCloseFlipbar(DO_NOT_CHANGE_INDEX);
		doLogout();
		return true;
	}

	/**
	 * La voce "Menu" della toolbar apre e chiude il pannello destro; la voce dei Quaderni Plus della
	 * libreria apre il loro pannello; "Invia una segnalazione" fotografa la schermata, prima che la
	 * finestra la copra, e apre la finestra del feedback.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mn_flipbar) {
			handleSlideMenu();
			return true;
		}
		if (item.getItemId() == R.id.mn_quaderni_plus) {
			return onOpenQuadernoPlus();
		}
		if (item.getItemId() == R.id.mn_elenco_appunti) {
			return onOpenAppunti();
		}
		if (item.getItemId() == R.id.mn_open_user_feedback_dialog) {
			// If the capture fails, an empty path is stored and the dialog still opens.
			mUserFeedbackScreenshotFilePath = createCurrentViewScreenshot();
			new UserFeedbackDialog().show(mFragmentManager, UserFeedbackDialog.TAG);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private String createCurrentViewScreenshot() {
		// The file name is fixed, so each capture overwrites the previous one.
		File img = new File(mApplication.getLocalDataPath(), "user_feedback_screenshot");
		View v = getWindow().getDecorView().findViewById(android.R.id.content);
		// An IOException, for example when the file cannot be opened, is logged and yields an
		// empty path instead of propagating; the stream is closed in every case.
		try (OutputStream out = new FileOutputStream(img)) {
			ImageUtil.loadBitmapFromView(v).compress(Bitmap.CompressFormat.JPEG, 95, out);
			return img.getAbsolutePath();
		} catch (IOException e) {
			Log.e("Impossibile creare lo screenshot per il feedback: " + e.getMessage());
			return "";
		}
	}

	public void handleSlideMenu() {
		// Works as a toggle. If anything fills the right container, including a child panel, it is
		// all closed. Otherwise the last chosen panel reopens; for example, after Settings (10) is
		// opened and closed, the Menu item opens Settings again.
		if (mFragmentManager.findFragmentById(R.id.rl_flipbar) != null) {
			doCloseFlipbar(DO_NOT_CHANGE_INDEX);
		} else {
			handleSlideMenu(mSlideMenuIndex);
		}
	}

	public void handleSlideMenu(int index) {
		// The index is recorded before opening so that the toggle above reopens this panel. The
		// volume comes from getVolumeId, which returns null unless a subclass overrides it.
		mSlideMenuIndex = index;
		handleSlideMenu(index, getVolumeId(), null, null);
	}

	/**
	 * Apre il pannello destro numero index; volumeId, unitId e format servono alla ricerca nel testo.
	 */
	public void handleSlideMenu(int index, String volumeId, String unitId, String format) {
		Fragment panel;
		switch (index) {
			case MENU_EDITORI: panel = new MenuEditoriFragment(); break;
			case MENU_APPUNTI: panel = new MenuAppuntiFragment(); break;
			case MENU_SEGNALIBRI: panel = new MenuSegnalibriFragment(); break;
			case MENU_CLOUD: panel = new MenuCloudFragmentZ(); break;
			case MENU_QUADERNO_PLUS: panel = new MenuQuadernoPlusFragment(); break;
			case MENU_CLASSI_VIRTUALI: panel = new MenuClassiVirtualiFragment(); break;
			case MENU_MAPS: panel = new MenuMapsFragment(); break;
			case MENU_ABOUT: panel = new MenuAboutFragment(); break;
			case MENU_SETTINGS: panel = new MenuSettingsCustomFragment(); break;
			case MENU_VOLUMES_MAPS: panel = new MenuVolumesMapsFragment(); break;
			// Only the text search panel receives volumeId, unitId and format; the other panels
			// are created without them.
			case MENU_TEXT_SEARCH: panel = MenuTextSearchFragment.newInstance(volumeId, unitId, format); break;
			default: panel = new MenuAccountFragment(); break;
		}
		// Any open panel and its children are cleared first, so the replace below starts from an
		// empty back stack. closeFlipbar hides the container and showFlipbar makes it visible
		// again.
		doCloseFlipbar(DO_NOT_CHANGE_INDEX);
		showFlipbar(R.id.rl_flipbar, panel, index == MENU_ACCOUNT ? MenuAccountFragment.FRAGMENT_TAG_NAME : TAG_FLIPBAR);
	}

	public void handleSlideMenuLeft() {
		// The left toggle only ever opens the table of contents; the book maps open through
		// handleSlideMenuLeft(MENU_VOLUME_MAPS).
		if (mFragmentManager.findFragmentById(R.id.rl_flipbar_left) != null) {
			closeFlipbar(R.id.rl_flipbar_left);
		} else {
			handleSlideMenuLeft(MENU_TOC);
		}
	}

	/**
	 * Apre il pannello sinistro: indice del libro (12) o mappe del libro (8).
	 */
	public void handleSlideMenuLeft(int index) {
		Fragment panel;
		// The volume id is read from getVolumeId, so in a subclass that does not override it the
		// panel gets null.
		if (index == MENU_VOLUME_MAPS) {
			MapsBookFragment maps = new MapsBookFragment();
			maps.setVolumeId(getVolumeId());
			panel = maps;
		} else {
			TocFragment toc = new TocFragment();
			toc.setVolumeId(getVolumeId());
			panel = toc;
		}
		showFlipbar(R.id.rl_flipbar_left, panel, TAG_FLIPBAR_LEFT);
	}

	/**
	 * Apre il pannello nel contenitore, al posto di quello che c'era; i pannelli figli, se
	 * add è vero, si aggiungono sopra, nascondendo quello sotto, e il tasto indietro li chiude.
	 */
	private boolean showFlipbar(int containerId, Fragment panel, String tag, boolean add) {
		View container = findViewById(containerId);
		// Screens whose layout lacks the container get false, and no transaction runs.
		if (container == null) {
			Log.e("BOOKTAB", "Nessun contenitore per la flipbar in questa schermata");
			return false;
		}
		container.setVisibility(View.VISIBLE);
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment below = mFragmentManager.findFragmentById(containerId);
		// In add mode the current top fragment is hidden rather than removed. Popping this back
		// stack entry reverses both the add and the hide, so the panel below comes back with its
		// state.
		if (add && below != null) ft.hide(below);
		if (add) {
			// The tag also serves as the back stack entry name.
			ft.add(containerId, panel, tag).addToBackStack(tag);
		} else {
			ft.replace(containerId, panel, tag);
		}
		// commitAllowingStateLoss lets a panel open even after the state has been saved, but the
		// change can then be lost on restore. executePendingTransactions applies it at once, so a
		// findFragmentById right afterwards sees the new panel.
		ft.commitAllowingStateLoss();
		mFragmentManager.executePendingTransactions();
		return true;
	}

	private void showFlipbar(int containerId, Fragment panel, String tag) {
		showFlipbar(containerId, panel, tag, false);
	}

	private boolean closeFlipbar(int containerId) {
		View container = findViewById(containerId);
		// The container is hidden even when it holds no fragment; false means nothing was removed.
		if (container != null) container.setVisibility(View.GONE);
		Fragment panel = mFragmentManager.findFragmentById(containerId);
		if (panel == null) return false;
		// The removal is not put on the back stack and is not executed immediately, so until
		// pending transactions run, findFragmentById can still return this panel.
		mFragmentManager.beginTransaction().remove(panel).commitAllowingStateLoss();
		return true;
	}

	/**
	 * Chiude i pannelli figli e il pannello destro; cid, se non è DO_NOT_CHANGE_INDEX, diventa il
	 * pannello che handleSlideMenu() aprirà.
	 */
	@Override
	public void doCloseFlipbar(int cid) {
		// Only a real index replaces the remembered one; DO_NOT_CHANGE_INDEX keeps the current
		// value.
		if (cid != DO_NOT_CHANGE_INDEX) mSlideMenuIndex = cid;
		// Pops every back stack entry synchronously, which means every child added by
		// onOpenFragment. This also unhides the right panel just before closeFlipbar removes it.
		mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		closeFlipbar(R.id.rl_flipbar);
	}

	@Override
	public void doCloseFlipbarLeft(int cid) {
		// cid is not used for the left side.
		closeFlipbar(R.id.rl_flipbar_left);
	}

	@Override
	public boolean onOpenFragment(Fragment fragment, String tag) {
		// Children always stack in the right container, whatever panel is shown there.
		return showFlipbar(R.id.rl_flipbar, fragment, tag, true);
	}

	/**
	 * Chiude il pannello figlio in cima, tornando a quello sotto.
	 */
	@Override
	public boolean onCloseFragment(boolean invokeAnimation) {
		// Pops only the top entry. With no children it returns false and the right panel stays;
		// invokeAnimation is not used.
		return mFragmentManager.popBackStackImmediate();
	}

	@Override
	public boolean onCloseFragmentLeft(boolean invokeAnimation) {
		// invokeAnimation is not used; the result is false when no left panel was present.
		return closeFlipbar(R.id.rl_flipbar_left);
	}

	public void onOpenEditore() {
		// Opens the publisher list as the right panel, while the overloads below open a single
		// publisher as a child above it.
		handleSlideMenu(MENU_EDITORI);
	}

	public void onOpenEditore(int editoreId) {
		// The lookup result is passed on as it is to the Editore overload.
		onOpenEditore(new EditoriManager().getEditore(editoreId));
	}

	public void onOpenEditore(Editore editore) {
		EditoriFragment fragment = new EditoriFragment();
		fragment.setEditore(editore);
		// A single publisher opens as a child, so closing it with onCloseFragment returns to the
		// panel underneath.
		onOpenFragment(fragment, EditoriFragment.FRAGMENT_TAG_NAME);
	}

	/**
	 * Like the other open-callbacks below, this returns true even when the layout has no container
	 * and showFlipbar shows nothing.
	 */
	@Override
	public boolean onOpenAccount() {
		handleSlideMenu(MENU_ACCOUNT);
		return true;
	}

	@Override
	public boolean onOpenMaps() {
		handleSlideMenu(MENU_MAPS);
		return true;
	}

	@Override
	public boolean onOpenVolumesMaps() {
		handleSlideMenu(MENU_VOLUMES_MAPS);
		return true;
	}

	@Override
	public boolean onOpenAbout() {
		handleSlideMenu(MENU_ABOUT);
		return true;
	}

	@Override
	public boolean onOpenQuadernoPlus() {
		handleSlideMenu(MENU_QUADERNO_PLUS);
		return true;
	}

	@Override
	public boolean onOpenAppunti() {
		handleSlideMenu(MENU_APPUNTI);
		return true;
	}

	@Override
	public boolean onOpenSettings() {
		handleSlideMenu(MENU_SETTINGS);
		return true;
	}

	@Override
	public boolean onOpenCloud() {
		handleSlideMenu(MENU_CLOUD);
		return true;
	}

	@Override
	public boolean onOpenClassiVirtuali() {
		handleSlideMenu(MENU_CLASSI_VIRTUALI);
		return true;
	}

	@Override
	public boolean onOpenSegnalibri() {
		handleSlideMenu(MENU_SEGNALIBRI);
		return true;
	}

	@Override
	public void doChangeProgessBarVisibility(boolean show) {
		// Reuses the last bar given to setProgressBar; if none has been set, nothing happens.
		setProgressBar(show, mProgressbar);
	}

	@Override
	public void doLock() {
		LockedActivity.launchLockedActivity(this);
	}

	/**
	 * These defaults do nothing here.
	 */
	@Override
	public void doRefresh() {
	}

	@Override
	public void terminateMediaPlayer() {
	}

	@Override
	public boolean isMediaPlayerPlaying() {
		return false;
	}

	@Override
	public boolean isVirtualClassActive(String volumeId, String classId) {
		return mBookManager.isVirtualClassActive(volumeId, classId);
	}

	@Override
	public VolumeBase getVolume() {
		// Both getVolume and getVolumeId return null here, and handleSlideMenu and the left panels
		// pass that null on unless a subclass overrides them.
		return null;
	}

	@Override
	public String getVolumeId() {
		return null;
	}

	/**
	 * Stato pubblico ("true"/"false") della classe scelta per il volume; l'activity che lo
	 * ascolta (il lettore) passa allo stato della classe.
	 */
	@Override
	public void changeVirtualStatePublic(String volumeId, String classId, String active) {
		// The state is stored as the given string, but listeners get Boolean.parseBoolean of it.
		// For example, "TRUE" becomes true, while "1" or null become false.
		mBookManager.changeVirtualClassActive(volumeId, classId, active);
		// Only activities that implement OnVirtualClassChangeListener are told about the change.
		if (this instanceof OnVirtualClassChangeListener)
			((OnVirtualClassChangeListener) this).onChangeVirtualclassPublicState(volumeId, classId, Boolean.parseBoolean(active));
	}

	@Override
	public boolean isBtbidEnable() {
		return false;
	}

	@Override
	public BooktabApplication getBooktabApplication() {
		return mApplication;
	}

	@Override
	public void setVirtualClassId(String volumeId, String classId) {
		mBookManager.setVirtualClassId(volumeId, classId);
		// The class id is stored first, so a listener reading it back already sees the new value.
		if (this instanceof OnVirtualClassChangeListener)
			((OnVirtualClassChangeListener) this).onChangeVirtualclass(volumeId, classId);
	}

	@Override
	public BooktabApiAAHCProvider getBooktabApiProvider() {
		return mApiProvider;
	}

	@Override
	public AccountManager getAccountManager() {
		return mAccountManager;
	}

	@Override
	public void showErrorDialogMessage(String message, ArrayList<Integer> errorCodes, boolean finishActivity) {
		// The dialog cannot be cancelled, so only OK dismisses it; errorCodes are not shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Attenzione").setMessage(message).setCancelable(false);
		if (finishActivity) {
			// With finishActivity, pressing OK also closes this activity.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			builder.setPositiveButton("OK", null);
		}
		builder.show();
	}

	@Override
	public void onSendFeedbackButtonClicked(String message, boolean addScreenshot) {
		// The screen information is built when the feedback is sent. The screenshot path is the
		// one stored when the dialog opened; if that capture failed, the path is empty.
		UserFeedback feedback = new UserFeedback(mContext, buildCurrentViewInfoForFeedback(), message);
		if (addScreenshot) feedback.attachScreenshot(mUserFeedbackScreenshotFilePath);
		feedback.send();
	}
}

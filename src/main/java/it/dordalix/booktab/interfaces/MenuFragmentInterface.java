/*
 * Declares the host actions a menu fragment relies on. The on-open methods return a boolean, and
 * onOpenFragment and both close methods take a fragment with a tag, or an animation flag. The
 * other methods cover the two slide menus and opening a unit by volume and unit plus either a
 * chapter string id or an int id. They also cover the progress bar, locking, flipbars closed by
 * id, media player state, and virtual classes keyed by class and volume ids. Getters give access
 * to the application, the API provider and the account manager.
 */
package it.dordalix.booktab.interfaces;

import android.app.Fragment;
import android.app.FragmentManager;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;

public interface MenuFragmentInterface {
    /**
     * A shared constant of -1 for callers and implementers to use as an index value; no method
     * declared here takes it.
     */
    public static final int DO_NOT_CHANGE_INDEX = -1;

    public boolean onLogout();

    public boolean onOpenMaps();

    public boolean onOpenVolumesMaps();

    public boolean onOpenAbout();

    public boolean onOpenQuadernoPlus();

    public boolean onOpenAppunti();

    public boolean onOpenSettings();

    public boolean onOpenCloud();

    public boolean onOpenClassiVirtuali();

    public boolean onOpenSegnalibri();

    public boolean onOpenAccount();

    public boolean onOpenFragment(Fragment fragment, String tag);

    public boolean onCloseFragment(boolean invokeAnimation);

    public boolean onCloseFragmentLeft(boolean invokeAnimation);

    public void handleSlideMenu();

    public void handleSlideMenuLeft();

    public void onOpenUnit(String volumeId, String unitId, String chapterId);

    public void onOpenUnit(String volumeId, String unitId, int cid);

    public void doChangeProgessBarVisibility(boolean show);

    public void doLock();

    public void doCloseFlipbar(int cid);

    public void doCloseFlipbarLeft(int cid);

    public void doRefresh();

    public FragmentManager getFragmentManager();

    public void terminateMediaPlayer();

    public boolean isMediaPlayerPlaying();

    public boolean isVirtualClassActive(String vcid, String vid);

    public VolumeBase getVolume();

    public String getVolumeId();

    public void changeVirtualStatePublic(String state, String vid, String vcid);

    public boolean isBtbidEnable();

    public BooktabApplication getBooktabApplication();

    public void setVirtualClassId(String v, String vid);

    public BooktabApiAAHCProvider getBooktabApiProvider();

    public AccountManager getAccountManager();
}

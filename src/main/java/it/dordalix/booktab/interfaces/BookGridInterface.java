/*
 * Declares what a book grid calls on its host, mostly keyed by volume or book ids given as
 * strings, though reloadAdapter takes an int id. Getters expose scroll position, session id,
 * online state, current fragment position, sort order, search query and selected topics. The three
 * openUnitsGrid overloads take a volume id alone, with a section id and name, or with a title and
 * unit index.
 */
package it.dordalix.booktab.interfaces;

import it.dordalix.booktab.editori.Editore;

import java.util.ArrayList;

public interface BookGridInterface {
    public void setFirstItemVisible(int firstVisibleItem);

    public int getFirstItemVisible();
    public String getSessionId();

    public boolean isOnline();

    public void openUnitsGrid(String volumeId);
    public void openUnitsGrid(String volumeId, String sectionId, String volumeName);
    public void openUnitsGrid(String volumeId, String title, int indexOfUnit);
    public void lockUnLockGrid(boolean v, String volumeId);

    public void showNeedUpdateDialog();

    public void reloadAdapter(int idBook);

    public void onBookStarred(String volumeId, boolean v);

    public void showBookIsReadOnlyMessage(String idBook, String title, int indexOfUnit);

    public int getCurrentFragmentPos();
    public void onResetVolume(String idBook);
    public void onResetAndAutoDownloadVolume(String idBook);

    public void downloadCover(String URL, String key);
    public int getCurrentOrder();
    public String getCurrentQuerySearch();
    
    public void goToFirstTabAndOpenEditorMenu(Editore ed);
    
    public ArrayList<String> getSelectedTopics();
    
    public void showNewlyActivatedBooks();
}

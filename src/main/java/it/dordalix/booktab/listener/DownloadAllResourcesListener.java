/*
 * Callback an adapter uses to request downloading a chapter's resources.
 */
package it.dordalix.booktab.listener;

public interface DownloadAllResourcesListener {
    void downloadAllResourcesofAChapterFromAdapter(int direction, boolean downloadAllResources, String chapterId);
}

/*
 * Callbacks through which unit content asks its host to open documents, audio, video, links, PDFs,
 * map coordinates, images or SCORM exercises, and to launch a local server.
 */
package it.dordalix.booktab.listener;

import it.dordalix.booktab.element.Audio;

public interface UnitCommonListener {

    void onOpenDocument(String url);
    void onPlayAudio(Audio a);
    void onPlayVideo(String url, String title);
    void onOpenURL(String url);
    void onOpenAutologgingURL(String url);
    void onOpenPdf(String url, String title, String bid, String sliceId, String pageId);
    void onOpenMap(String latitude, String longitude);
    void onOpenImage(String url);
    void onScormExerciseURL(String exerciseUrl, String mChapterId, String title, String accessToken);

    void launchLocalServer();

}

/*
 * Opens one resource of a Kitaboo volume according to its type. Audio goes straight to the
 * listener. Video and image files are decrypted into a per-unit cache directory before the
 * listener gets their path, and documents, HTML wrappers and widgets are handed over as a file
 * path or URL. Viewer-opening listener calls are posted to a Handler on the main looper, while
 * launchLocalServer and onPlayAudio run on the caller's thread. PDF page and asset UUIDs come from
 * the volume's asset repository, which is parsed once and indexed per chapter in two path maps.
 */
package it.dordalix.booktab.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.KitabooAssetRepositoryEntry;
import it.dordalix.booktab.element.KitabooExtraContent;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.KitabooUtils;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

public class KitabooResourcesHandler {

	private Context mContext;
	private UnitCommonListener mUnitCommonListener;
	private KitabooVolume mVolume;
	private VolumeManager mVolumeManager;
	private String mVolumeId;
	/**
	 * An empty list means the repository is not loaded yet, so a failed or empty parse is tried
	 * again on the next lookup.
	 */
	private ArrayList<KitabooAssetRepositoryEntry> mCurrentUnitAssets = new ArrayList<KitabooAssetRepositoryEntry>();
	/**
	 * Both maps are filled on lookup for the chapter passed at that time, and refilled when a
	 * later lookup names a different chapter.
	 */
	private Map<String, String> mCurrentUnitAssetPathToAssetUuidMap = new HashMap<String, String>();
	private Map<String, String> mCurrentUnitAssetPathToAssetPageUuidMap = new HashMap<String, String>();
	/**
	 * Chapter UUID that each map was last built for; null until the first lookup, which forces the
	 * first build.
	 */
	private String mAssetUuidMapChapterUuid;
	private String mAssetPageUuidMapChapterUuid;

	/**
	 * mVolumeId is the volume's ISBN and is passed to onOpenPdf; the volume must be non-null,
	 * since getIsbn is called on it here.
	 */
	public KitabooResourcesHandler(UnitCommonListener unitCommonListener, Context context, KitabooVolume volume) {
		mUnitCommonListener = unitCommonListener;
		mContext = context;
		mVolume = volume;
		mVolumeId = mVolume.getIsbn();
		mVolumeManager = new VolumeManager(mContext);
	}

	public void openResource(final String resourceBtbId, final String resourceId, final String resourceAssetPath, final String resourceType, final String unitId, final String unitBtbId) {
		mUnitCommonListener.launchLocalServer();
		// The unit id is used as the chapter UUID; the chapter it finds is what FileUtil uses to
		// resolve resourceAssetPath into a file or URL.
		final Chapter chapterByUUID = mVolume.getChapterByUUID(unitId);

		Handler threadHandler = new Handler(Looper.getMainLooper());

		final String chapterFile = FileUtil.getChapterFile(resourceAssetPath, chapterByUUID);

		// The cache directory is deleted and recreated on every call, whatever the type, so files
		// decrypted for the previous resource of this unit are gone. Example: ISBN "X" and
		// unitBtbId "u7" give the folder "X_u7" under the app cache.
		final File cacheDirectory = new File(mContext.getCacheDir(), mVolume.getIsbn() + "_" + unitBtbId);
		if (cacheDirectory.exists()) {
			FileUtil.deleteDirectory(cacheDirectory);
		}
		cacheDirectory.mkdirs();

		if (resourceType.equals("audio")) {
			Audio audio = new Audio();
			audio.setUri(FileUtil.getChapterFileURL(resourceAssetPath, chapterByUUID));
			audio.setBtbid(resourceBtbId);

			mUnitCommonListener.onPlayAudio(audio);
		} else if (resourceType.equals("video")) {
			// Subtitles share the video's path with the extension swapped, so "media/clip.mp4"
			// looks for "media/clip.srt"; the path must contain a dot, or substring(0, -1) throws.
			String subtitles = chapterFile.substring(0, chapterFile.lastIndexOf(".")) + ".srt";

			final File decryptedVideoFile = new File(cacheDirectory, "video.mpg");
			File decryptedSubtitlesFile = new File(cacheDirectory, "video.srt");

			try {
				byte[] encryptedContent = KitabooUtils.loadContent(new File(mVolume.getBasePath()), chapterFile);

				try {
					// The key comes from the original ISBN, not from getIsbn. A decryption or
					// write failure is caught by the inner handler, and then no play call is
					// posted.
					byte[] decryptedContent = KitabooUtils.decryptHeaderBlowFish(encryptedContent, KitabooUtils.getSecret(mVolume.getOriginalIsbn()));

					FileOutputStream fos = new FileOutputStream(decryptedVideoFile);
					fos.write(decryptedContent);
					fos.flush();

					// Posted only after the decrypted bytes are written, so the player never sees
					// a partial file.
					threadHandler.post(new Runnable() {
						@Override
						public void run() {
							mUnitCommonListener.onPlayVideo(decryptedVideoFile.getAbsolutePath(), resourceBtbId);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				Log.e("Errore nella riproduzione del video", e);
			}

			// Subtitles are optional: the file is only loaded when it exists under the base path,
			// and its bytes are written out as loaded, with no decryption step.
			try {
				if (new File(mVolume.getBasePath() + File.separator + subtitles).exists()) {
					byte[] encryptedContent = KitabooUtils.loadContent(new File(mVolume.getBasePath()), subtitles);

					try {
						FileOutputStream fos = new FileOutputStream(decryptedSubtitlesFile);
						fos.write(encryptedContent);
						fos.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				Log.e("Errore nella gestione dei sottotitoli.", e);
			}
		} else if (resourceType.equals("documents")) {

			String fileResource = FileUtil.getChapterFile(resourceAssetPath, chapterByUUID);
			final File completeFilePath = new File(mVolume.getBasePath(), fileResource);

			// The whole dispatch runs on the main looper. For a PDF this includes the UUID
			// lookups, and so the first repository parse too.
			threadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (resourceAssetPath.endsWith(".pdf")) {
						// The relative path is both the key for the UUID maps and the path given
						// to onOpenPdf; a failed lookup yields "" for that UUID, not an error.
						String path = FileUtil.getChapterRelativeFile(resourceAssetPath);

						String pageUuid = getKitabooAssetPageUuidByAssetPath(unitId, path);
						String assetUuid = getKitabooAssetUuidByAssetPath(unitId, path);

						mUnitCommonListener.onOpenPdf(mVolumeId, unitBtbId, pageUuid, assetUuid, path);
					} else if (resourceAssetPath.endsWith(".sme")) {
						Handler threadHandler = new Handler(Looper.getMainLooper());

						threadHandler.post(new Runnable() {
							@Override
							public void run() {
								mUnitCommonListener.onOpenMap(completeFilePath.getAbsolutePath(), resourceId);
							}
						});
					} else {
						mUnitCommonListener.onOpenDocument(completeFilePath.getAbsolutePath());
					}
				}
			});

		} else if (resourceType.equals("image")) {
			// Only the file name is kept, so "img/fig1.png" is written as "fig1.png" inside the
			// unit's cache directory.
			File chapterFileName = new File(chapterFile);

			final File decryptedImageFile = new File(cacheDirectory, chapterFileName.getName());

			try {
				byte[] encryptedContent = KitabooUtils.loadContent(new File(mVolume.getBasePath()), chapterFile);

				try {
					byte[] decryptedContent = KitabooUtils.decryptHeaderBlowFish(encryptedContent, KitabooUtils.getSecret(mVolume.getOriginalIsbn()));

					FileOutputStream fos = new FileOutputStream(decryptedImageFile);
					fos.write(decryptedContent);
					fos.flush();

					threadHandler.post(new Runnable() {
						@Override
						public void run() {
							mUnitCommonListener.onOpenImage(decryptedImageFile.getAbsolutePath());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				Log.e("Errore nell'apertura dell'immagine", e);
			}
		} else if (resourceType.equals("htmlwrap") || resourceType.equals("kitaboowidget")) {
			// Any other resourceType only starts the local server and resets the cache directory,
			// and no listener call follows.
			final String chapterFileUrl = FileUtil.getChapterFileURL(resourceAssetPath, chapterByUUID);

			threadHandler.post(new Runnable() {
				@Override
				public void run() {
					mUnitCommonListener.onOpenURL(chapterFileUrl);
				}
			});
		}
	}

	public void openExtraContent(KitabooExtraContent extraContent) {
		mUnitCommonListener.launchLocalServer();
		Handler threadHandler = new Handler(Looper.getMainLooper());

		// Only "html" extras are handled; any other type does nothing beyond starting the local
		// server.
		if (extraContent.getType().equals("html")) {
			String src = extraContent.getSrc();

			if (!src.isEmpty()) {
				final String extraContentUrl = FileUtil.getKitabooExtraContentFileURL(src);

				threadHandler.post(new Runnable() {
					@Override
					public void run() {
						mUnitCommonListener.onOpenURL(extraContentUrl);
					}
				});
			} else {
				Log.w("Trovato un contenuto extra di tipo HTML con \"src\" vuoto.");
			}
		}
	}

	private String getKitabooAssetUuidByAssetPath(String chapterUuid, String assetPath) {
		// The repository is parsed lazily and shared with the page lookup; on a parse error "" is
		// returned and the list stays empty.
		if (mCurrentUnitAssets.isEmpty()) {
			try {
				mCurrentUnitAssets = mVolume.parseAssetRepository();
			} catch (IOException e) {
				Log.e(e.getMessage());

				return "";
			} catch (ParserConfigurationException e) {
				Log.e(e.getMessage());

				return "";
			}
		}

		// The first "./" is removed so the key matches repository paths, e.g. "./img/a.pdf"
		// becomes "img/a.pdf".
		assetPath = assetPath.replaceFirst("\\./", "");

		// The map holds one chapter at a time; asking for another chapter clears it and rebuilds
		// it from that chapter's entries only.
		if (mAssetUuidMapChapterUuid == null || !mAssetUuidMapChapterUuid.equals(chapterUuid)) {
			mCurrentUnitAssetPathToAssetUuidMap.clear();
			mAssetUuidMapChapterUuid = chapterUuid;
			for (int i = 0; i < mCurrentUnitAssets.size(); i++) {
				KitabooAssetRepositoryEntry kitabooAsset = mCurrentUnitAssets.get(i);

				if (kitabooAsset.getChapterUuid().equals(chapterUuid)) {
					// "/OPS/img/a.pdf" becomes "img/a.pdf", matching the normalised lookup key. If
					// two entries share a path, the later one wins.
					String path = kitabooAsset.getPath().replaceFirst("/OPS/", "");
					String uuid = kitabooAsset.getUuid();

					mCurrentUnitAssetPathToAssetUuidMap.put(path, uuid);
				}
			}
		}

		String assetUuid = mCurrentUnitAssetPathToAssetUuidMap.get(assetPath);

		return (assetUuid == null) ? "" : assetUuid;
	}

	/**
	 * Same scheme as the asset lookup, but it keeps its own map and chapter marker, so each of the
	 * two maps is rebuilt independently of the other.
	 */
	private String getKitabooAssetPageUuidByAssetPath(String chapterUuid, String assetPath) {
		if (mCurrentUnitAssets.isEmpty()) {
			try {
				mCurrentUnitAssets = mVolume.parseAssetRepository();
			} catch (IOException e) {
				Log.e(e.getMessage());

				return "";
			} catch (ParserConfigurationException e) {
				Log.e(e.getMessage());

				return "";
			}
		}

		assetPath = assetPath.replaceFirst("\\./", "");

		if (mAssetPageUuidMapChapterUuid == null || !mAssetPageUuidMapChapterUuid.equals(chapterUuid)) {
			mCurrentUnitAssetPathToAssetPageUuidMap.clear();
			mAssetPageUuidMapChapterUuid = chapterUuid;
			for (int i = 0; i < mCurrentUnitAssets.size(); i++) {
				KitabooAssetRepositoryEntry kitabooAsset = mCurrentUnitAssets.get(i);

				if (kitabooAsset.getChapterUuid().equals(chapterUuid)) {
					String path = kitabooAsset.getPath().replaceFirst("/OPS/", "");
					String pageUuid = kitabooAsset.getPageUuid();

					mCurrentUnitAssetPathToAssetPageUuidMap.put(path, pageUuid);
				}
			}
		}

		String assetPageUuid = mCurrentUnitAssetPathToAssetPageUuidMap.get(assetPath);

		return (assetPageUuid == null) ? "" : assetPageUuid;
	}
}

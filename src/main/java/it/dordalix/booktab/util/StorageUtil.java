/*
 * Finds Android mass-storage volumes and describes each one as a StorageInfo, whose getDisplayName
 * turns it into a label for display. getStorageList(boolean) serves removable requests and
 * pre-KitKat devices: it lists primary external storage, then scans /proc/mounts for writable
 * candidates. getStorageList(Context) builds one entry per app-specific external directory, with
 * sizes from StatFs. The remaining static helpers check the primary storage state, read the
 * storage environment variables, or return raw /proc/mounts text. Nothing is shared between calls,
 * so the methods can be used in any order.
 */
package it.dordalix.booktab.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/** Questa classe gestisce l'esistenza ed il reperimento di memoria SD
 */
public class StorageUtil {

    /**
     * Immutable description of one volume; size and free are in bytes, and a size of 0 means no
     * space figures were gathered for it.
     */
    public static class StorageInfo {
        public final String path;
        public final boolean readonly;
        public final boolean removable;
        /**
         * 1-based position among numbered volumes, or -1 for a non-removable primary storage
         * entry.
         */
        public final int number;
        public final long free;
        public final long size;

        StorageInfo(String path, boolean readonly, boolean removable, int number, long size, long free) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
            this.free=free;
            this.size = size;
        }

        /** Estrae il nome della memoria (interna, SD interna, SD esterna), per la visualizzazione
         */
        public String getDisplayName() {
            StringBuilder res = new StringBuilder();

            // Entries from the /proc/mounts path always have size 0; testing it first also keeps
            // the percentage below from dividing by zero.
            if (size == 0) {
                if (!removable) {
                    // Memoria interna
                    res.append("Internal SD card");
                } else if (number > 1) {
                    res.append("SD card " + number);
                } else {
                    res.append("SD card");
                }

                if (readonly) {
                    res.append(" (Read only)");
                }
            } else {
                res.append("SD card " + number);
                // The percentage uses long integer division before rounding, so it truncates: free
                // 3000000000 of size 8000000000 gives 300000000000/8000000000 = 37, shown as
                // "37%".
                res.append(" ("+FileUtil.humanReadableByteCount(free,true) +" liberi "+ Math.round(free * 100 / size) + "%" +")");
            }

            return res.toString();

        }
    }

    /** Ritorna una lista delle memorie di massa disponibili sotto KITKAT
     */
    public static List<StorageInfo> getStorageList(boolean removable) {
        // A non-removable request on KitKat or later raises a RuntimeException, so callers there
        // must use the Context overload.
        if (removable || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return getStorageListOld();
        } else {
            throw new RuntimeException("getStorageList da Versione >= KITKAT");
        }
    }

    /** Reperisci l'elenco di memorie rimovibili in forma "moderna"
     */
    public static List<StorageInfo> getStorageList(Context context) {
        // These locals feed every entry; the else branch never reassigns readonly or removable, so
        // its entries are all built with both false.
        boolean readonly= false;
        boolean removable=false;
        int number=-1;
        long size=0;
        long free=0;
        // getExternalFilesDirs returns one app-specific directory per shared volume, and an
        // element can be null when that volume is unavailable.
        File[] files = context.getExternalFilesDirs(null);
        List<StorageInfo> ret = new ArrayList<StorageInfo>();
        // With no array, only primary external storage is reported, numbered 1 if removable and -1
        // otherwise, and only if it is mounted.
        if (files==null) {
            // Nessuna directory disponibile: ret con solo la memoria esterna principale
            String externalStorage = Environment.getExternalStorageDirectory().getPath();
            removable = Environment.isExternalStorageRemovable();
            String state = Environment.getExternalStorageState();
            boolean available = (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
            readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
            Set<String> paths = new HashSet<String>();

            if (available) {
                paths.add(externalStorage);
                number = removable ? 1 : -1; // Registra e numera solo le rimovibili
                StorageInfo si = new StorageInfo(externalStorage, readonly, removable, number, size, free);
                if (removable) {
                    ret.add(si);
                } else {
                    // Non-removables go at the beginning
                    ret.add(0, si);
                }
            }
        } else {
            // Una voce per ogni directory esterna dell'app, con spazio totale e libero
            int cnt=1;
            // cnt advances only for non-null elements, so numbers stay consecutive: directories
            // [A, null, B] get numbers 1 and 2.
            for (int i=0; i<files.length; i++) {
                File f = files[i];
                if (f!=null) {
                    // StatFs on a directory reports totals for the whole volume that holds it.
                    StatFs stat=new StatFs(f.getAbsolutePath());
                    size=stat.getTotalBytes();
                    free=stat.getFreeBytes();
                    StorageInfo si = new StorageInfo(f.getAbsolutePath(), readonly, removable, cnt, size, free);
                    ret.add(si);
                    cnt++;
                }
            }
    }
        return ret;

    }

    /** Reperisci l'elenco di memorie rimovibili in forma "antica"
     */
    private static List<StorageInfo> getStorageListOld() {
        List<StorageInfo> ret = new ArrayList<StorageInfo>();
        // Primary external storage is listed first, and its path goes into paths so the mount scan
        // skips it.
        String externalStorage = Environment.getExternalStorageDirectory().getPath();
        boolean removable = Environment.isExternalStorageRemovable();
        String state = Environment.getExternalStorageState();
        boolean available = (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
        boolean readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        Set<String> paths = new HashSet<String>();
        long size=0;
        long free=0;

        int cntRemovable = 1;
        if (available) {
            paths.add(externalStorage);
            // Post-increment gives the first removable volume number 1 and leaves the counter at 2
            // for volumes found in the scan.
            int number = removable ? cntRemovable++ : -1; // Registra e numera solo le rimovibili
            StorageInfo si = new StorageInfo(externalStorage, readonly, removable, number, size, free);
            if (removable) {
                ret.add(si);
            } else {
                // Non-removables go at the beginning
                ret.add(0, si);
            }
        }

        BufferedReader bufReader = null;
        try {
            // Each /proc/mounts line is "device mountpoint fstype options ...", separated by
            // spaces, and the tokens below are read in that order.
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));

            for (String line; (line = bufReader.readLine()) != null; ) {
                boolean readOnly=false;
                // A substring test on the whole line picks FUSE, FAT or /mnt mounts as candidates
                // before any tokenizing.
                if (line.contains("fuse") || line.contains("vfat") || line.contains("/mnt")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); //device
                    String mountPoint = tokens.nextToken(); //mount point
                    // Skips mount points that are already listed; paths also grows below, so a
                    // mount point that appears twice is listed only once.
                    if (paths.contains(mountPoint)) {
                        continue;
                    }

                    tokens.nextToken(); //file system
                    // The options field is split on commas, and an exact "ro" flag marks the mount
                    // read-only.
                    readOnly = Arrays.asList(tokens.nextToken().split(",")).contains("ro"); //flags

                    // Test To ignore
                    if (line.contains("/mnt/secure")
                            || line.contains("/mnt/asec")
                            || line.contains("/mnt/obb")
                            || line.contains("/dev/mapper")
                            || line.contains("tmpfs")) {
                        continue;
                    }

                    // A mount counts only if the app's files directory under it already exists and
                    // is writable, or can be created; a successful test leaves that directory on
                    // the volume.
                    boolean canMount=false;
                    try {
                        File outFile = new File(mountPoint);
                        File output = new File(mountPoint + "/Android/data/it.dordalix.booktab/files");
                        Log.d("BOOKTAB", "Testo "+output.getAbsolutePath());
                        if (!output.exists()) {
                            canMount = output.mkdirs();
                        } else if (output.canWrite()) {
                            canMount=true;
                        }
                    } catch (Exception e) {
                        Log.e("BOOKTAB",e.getMessage(),e);
                    }

                    if (canMount) {
                        // Trovata SD
                        paths.add(mountPoint);
                        // Scanned volumes are always flagged removable, carry zero size and free,
                        // and take the next removable number.
                        StorageInfo si = new StorageInfo(mountPoint, readOnly, true, cntRemovable, size, free);
                        cntRemovable++;
                        ret.add(si);
                    }

                }

            }
        } catch (FileNotFoundException e) {
            // A read error stops the scan, and the entries collected so far are still returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the reader even when the scan ends in an exception.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return ret;

    }

    /**
     * A read-write mount qualifies, but only if the DCIM write check passes when write access is
     * required; a read-only mount qualifies only when write access is not required, and any other
     * state gives false.
     */
    public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();
        Log.v("BOOKTAB", "storage state is " + state);

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (requireWriteAccess) {
                boolean writable = checkFsWritable();
                Log.v("BOOKTAB","storage writable is " + writable);
                return writable;
            } else {
                return true;
            }
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    private static boolean checkFsWritable() {
        // Checks that the DCIM directory exists (or can be created) and is writable.

        String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        File directory = new File(directoryName);
        // A missing DCIM directory is created, and failing to create it counts as not writable.
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        return directory.canWrite();
    }

    /** Ritorna tutte le memorie indicate dalle variabili d'ambiente EXTERNAL_STORAGE e SECONDARY_STORAGE
     */
    public static String[] getStorageDirectories() {
        // Final set of paths
        final Set<String> availableDirectoriesSet = new HashSet<String>();

        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        Log.d("rawExternalStorage: " + rawExternalStorage);
        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        Log.d("rawSecondaryStoragesStr: " + rawSecondaryStoragesStr);

        // An unset or empty EXTERNAL_STORAGE falls back to a fixed default path.
        if(TextUtils.isEmpty(rawExternalStorage)) {
            availableDirectoriesSet.add("/storage/sdcard0");
        } else {
            availableDirectoriesSet.add(rawExternalStorage);
        }

        if(!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // SECONDARY_STORAGE can hold several paths joined by File.pathSeparator; the set drops
            // duplicates, so a path present in both variables is returned once, in no defined
            // order.
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(availableDirectoriesSet, rawSecondaryStorages);
        }

        final String[] paths = availableDirectoriesSet.toArray(new String[availableDirectoriesSet.size()]);
        return paths;
    }

    /** Checks the mounted volumes
     */
    public static String sdCardIsMounted() {
        // Reads the whole mounts file first, then returns the last matching line, or an empty
        // string if no line matches or the file cannot be read.
        ArrayList<String> curMounts = new ArrayList<>();

        try {
            FileInputStream fis = new FileInputStream("/proc/mounts");
            DataInputStream dis = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(dis));

            String aLine = "";

            while ((aLine = br.readLine()) != null) {
                curMounts.add(aLine);
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String ret="";

        for (String s : curMounts) {

            // A line matches if its lowercase form contains all of "sd", "vfat" and "ext", or if
            // it contains the fixed media_rw path; later matches overwrite ret, so the last one
            // wins.
            if ((s.toLowerCase().indexOf("sd") > -1
                    && s.toLowerCase().indexOf("vfat") > -1
                    && s.toLowerCase().indexOf("ext") > -1) ||
                    (s.indexOf("/mnt/media_rw/sdcard1") > -1)) {
                Log.d("EXT SDCARD IS MOUNTED: " + s);
                ret=s;
            }
        }

        return ret;
    }



    public static String getAllMountPoints() {
        String sMounts="";

        try {
            FileInputStream fis = new FileInputStream("/proc/mounts");
            DataInputStream dis = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(dis));

            String aLine = "";

            while ((aLine = br.readLine()) != null) {
                // readLine strips line terminators and none are added back, so consecutive mount
                // entries run together in the result.
                sMounts  += aLine;
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty string means the mounts file could not be read or was empty.
        return sMounts;
    }
}

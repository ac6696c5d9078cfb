package it.dordalix.booktab.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Semplice gestione di una versione nel classico formato x.y.z
 *
 */
public class VersionUtil {
    /** Trasforma una stringa di formato x.y.z in un int[3] pari semanticamente a [x,y,z]. Lancia un'eccezione se i componenti non sono numerici
     */
    static int[] getVersionNumbers (String version) {
        int[] ret = new int[3];
        String[] comp = version.split("\\.");
        try {
            switch(comp.length) {
                case 1:
                    ret[0] = Integer.parseInt(comp[0]);
                    ret[1] = 0;
                    ret[2] = 0;
                    break;
                case 2:
                    ret[0] = Integer.parseInt(comp[0]);
                    ret[1] = Integer.parseInt(comp[1]);
                    ret[2] = 0;
                    break;
                case 3:
                    ret[0] = Integer.parseInt(comp[0]);
                    ret[1] = Integer.parseInt(comp[1]);
                    ret[2] = Integer.parseInt(comp[2]);
                    break;
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Malformed FW version <"+version+">");
        }

        return ret;
    }

    /** Come il sopra ma usando le espressioni regolari
     */
    static int[] getVersionNumbersRegExp (String version) {
        // The pattern requires at least "x.y". The third group may be empty, and so may the dots
        // before it, so "1.2" and "1.2.3" both match. The digits right after y are all taken by
        // group 2, so "1.23" gives [1,23,0].
        Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.*(\\d*)?");
        Matcher m = p.matcher(version);
        boolean b = m.matches();
        if (!b) {
            throw new IllegalArgumentException("Malformed FW version "+version);
        }
        int[] ret = new int[3];

        ret[0] = Integer.parseInt(m.group(1));
        ret[1] = (m.group(2)==null || m.group(2).equals("")) ? 0 :  Integer.parseInt(m.group(2));
        ret[2] = (m.group(3)==null || m.group(3).equals("")) ? 0 :  Integer.parseInt(m.group(3));

        return ret;
    }

    /** Confronta due versioni: -1 se la prima e' precedente, 0 se uguali, 1 se successiva
     */
    private static int compareVersions(String curVer, String newVer) {
        int[] curVerArr = getVersionNumbers(curVer);
        int[] newVerArr = getVersionNumbers(newVer);
        // Stessa versione
        if (Arrays.equals(curVerArr, newVerArr)) return 0;
        // entrambi gli array hanno sempre 3 elementi
        for (int i=0; i<curVerArr.length;i++) {
            // Components are compared left to right, and the first difference decides. For
            // example, 1.10.0 against 1.9.5 gives 1, because 10 > 9.
            if (curVerArr[i]<newVerArr[i]) {
                return -1;
            } else if (curVerArr[i]>newVerArr[i]) {
                return 1;
            }
        }
        return 0;
    }

    /** Controlla se la versione e' precedente alla alt
     */
    public static boolean isPrevious(String version, String alt) {
        return compareVersions(version, alt) == -1;
    }

    /** Controlla se la versione e' uguale alla versione alt
     */
    public static boolean isEqual(String version, String alt) {
        return compareVersions(version, alt) == 0;
    }

    /** Controlla se la versione e' successiva alla versione alt
     */
    public static boolean isNext(String version, String alt) {
        return compareVersions(version, alt) == 1;
    }

    /**
     * Each call parses both strings, so this can parse them twice. A malformed string throws
     * IllegalArgumentException from any of these methods.
     */
    public static boolean isEqualOrNext(String version, String alt) {
        return isEqual(version, alt) || isNext(version, alt);
    }
}

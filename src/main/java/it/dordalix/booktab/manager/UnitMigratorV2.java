package it.dordalix.booktab.manager;

import android.content.Context;

/**
 * helper to migrate btbid units keeping into account that some of them could have been migrated or not.
 * The state is managed via a simple preferences file.
 */
public class UnitMigratorV2 {

    /**
     * Each preference key is volumeId + "#$#" + unitId. The separator stops pairs such as
     * ("a","bc") and ("ab","c") from producing the same key.
     */
    private static final String PREFS_NAME = "unitMigratorV2Prefs";

    public UnitMigratorV2() {}

    /**
     * registers the unit as migrating.
     */
    public static void setMigratingUnit(Context ctx, String volumeId, String unitId) {
        // commit() writes synchronously, so the flag is on disk before the method returns.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(volumeId + "#$#" + unitId, true).commit();
    }

    /**
     * check if this unit is marked as to be migrated
     *
     * @return true if is marked as migrating
     */
    public static boolean isMigratingUnit(Context ctx, String volumeId, String unitId) {
        // A unit that has never been registered reads as false.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(volumeId + "#$#" + unitId, false);
    }

    /**
     * Remove the boolean value from the preferences
     */
    public static void deleteMigratingUnit(Context ctx, String volumeId, String unitId) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(volumeId + "#$#" + unitId).commit();
    }

    /**
     * clear all previous edits
     */
    public static void clearAll(Context ctx) {
        // Removes the flags for every unit in every volume.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}

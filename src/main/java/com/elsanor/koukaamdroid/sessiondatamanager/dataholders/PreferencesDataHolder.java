/*
 * Holds three display preferences as enums, set to FULL, FULL_FORMAT and RATIO_4_3 on
 * construction. saveToDb and loadFromDb persist them in the settings table as ordinal strings
 * under fixed keys. saveState and restoreState write them to a Bundle as ordinal ints under
 * prefixed keys. Both load paths overwrite a field only when a value is present, so missing
 * entries keep the current value.
 */
package com.elsanor.koukaamdroid.sessiondatamanager.dataholders;

import android.database.Cursor;
import android.os.Bundle;

import com.elsanor.koukaamdroid.common.ISaveState;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.database.IPCorderDbAdapter;

public class PreferencesDataHolder implements ISaveState {

    /**
     * Prefix joined directly to each setting name, for example "preferences_data_holder" +
     * "zooming" gives "preferences_data_holderzooming".
     */
    public static final String PREFERENCES = "preferences_data_holder";

    /**
     * Enum representing auto resolution values
     */
    public enum EAutoResolution {
        FULL(1),
        HALF(2),
        QUARTER(4)
        ;

        /**
         * Persistence stores ordinal() rather than this value, so reordering the constants changes
         * what stored numbers mean.
         */
        private int ratio;

        EAutoResolution(int ratio) {
            this.ratio = ratio;
        }

        public int getRatio() {
            return ratio;
        }
    }

    /**
     * Enum representing zoom values
     */
    public enum EZooming {
        FULL_FORMAT,
        SMART_ZOOM,
        CROP_EDGES
    }

    /**
     * Enum representing grid ratio values
     */
    public enum EGridRatio {
        /**
         * Each value is a width-to-height quotient, for example 5/4 = 1.25; each inverted constant
         * holds the reciprocal, so RATIO_5_4_INVERTED is 0.8.
         */
        RATIO_5_4         (5.0f / 4.0f),
        RATIO_4_3         (4.0f / 3.0f),
        RATIO_3_2         (3.0f / 2.0f),
        RATIO_16_9        (16.0f / 9.0f),
        RATIO_5_4_INVERTED(4.0f / 5.0f),
        RATIO_4_3_INVERTED(3.0f / 4.0f),
        RATIO_3_2_INVERTED(2.0f / 3.0f),
        RATIO_16_9_INVERTED(9.0f / 16.0f);

        private float ratio;

        EGridRatio(float ratio) {
            this.ratio = ratio;
        }

        public float getRatio() {
            return ratio;
        }
    }

    public EAutoResolution autoResolution; ///< auto resolution value
    public EZooming         zooming;          ///< zooming value
    public EGridRatio       gridRatio;        ///< grid ratio value

    public PreferencesDataHolder() {
        restoreDefaults();
    }

    /**
     * Also usable to reset the fields; loadFromDb then replaces only the fields that have valid
     * stored values.
     */
    public void restoreDefaults() {
        autoResolution = EAutoResolution.FULL;
        zooming = EZooming.FULL_FORMAT;
        gridRatio = EGridRatio.RATIO_4_3;
    }

    public void loadFromDb(IPCorderDbAdapter dbHelper) {
        // Example: grid_ratio stored as "2", with 8 constants, gives index 2, which is RATIO_3_2;
        // "9" fails the size check and yields null; "abc" logs an error and yields null. A null
        // result leaves the field unchanged.
        Integer auto  = getOrdinal(getValue(dbHelper, "auto_resolution"), EAutoResolution.values().length);
        Integer zoom = getOrdinal(getValue(dbHelper, "zooming"), EZooming.values().length);
        Integer ratio = getOrdinal(getValue(dbHelper, "grid_ratio"), EGridRatio.values().length);

        if (auto != null)
            autoResolution = EAutoResolution.values()[auto];

        if (zoom != null)
            zooming = EZooming.values()[zoom];

        if (ratio != null)
            gridRatio = EGridRatio.values()[ratio];
    }

    public void saveToDb(IPCorderDbAdapter dbHelper) {
        // Values are stored as decimal strings of the ordinal, the same form getOrdinal parses
        // back.
        storeValue(dbHelper, "auto_resolution", Integer.valueOf(autoResolution.ordinal()).toString());
        storeValue(dbHelper, "zooming", Integer.valueOf(zooming.ordinal()).toString());
        storeValue(dbHelper, "grid_ratio", Integer.valueOf(gridRatio.ordinal()).toString());
    }

    private String getValue(IPCorderDbAdapter dbHelper, String setting) {
        Cursor cursor = dbHelper.fetchSettingEntry(setting);
        String value = null;
        // Only the cursor's current row is read; with no row the result is null.
        if (cursor.getCount() >= 1)
            value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        cursor.close();
        return value;
    }

    private void storeValue(IPCorderDbAdapter dbHelper, String setting, String value) {
        Cursor cursor = dbHelper.fetchSettingEntry(setting);
        // Inserts when no row exists for the key, otherwise updates it, so each setting keeps a
        // single row.
        if(cursor.getCount() == 0)
            dbHelper.createSetting(setting, value);
        else
            dbHelper.updateSetting(setting, value);
        cursor.close();
    }

    private Integer getOrdinal(String value, int size) {
        Integer out = null;
        try {
            if (value != null) {
                int i = Integer.parseInt(value);
                // Only the upper bound is checked against the number of constants.
                if (i < size)
                    out = i;
            }
        } catch (NumberFormatException e) {
            Messenger.error("Preferences", "Conversion error.");
        }
        return out;
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putInt(PREFERENCES + "auto_resolution", autoResolution.ordinal());
        outState.putInt(PREFERENCES + "zooming", zooming.ordinal());
        outState.putInt(PREFERENCES + "grid_ratio", gridRatio.ordinal());
    }

    @Override
    public void restoreState(Bundle inState) {
        // A null bundle is ignored; each stored int indexes values() directly.
        if(inState != null) {
            if (inState.containsKey(PREFERENCES + "auto_resolution"))
                autoResolution = EAutoResolution.values()[inState.getInt(PREFERENCES + "auto_resolution")];
            if (inState.containsKey(PREFERENCES + "zooming"))
                zooming = EZooming.values()[inState.getInt(PREFERENCES + "zooming")];
            if (inState.containsKey(PREFERENCES + "grid_ratio"))
                gridRatio = EGridRatio.values()[inState.getInt(PREFERENCES + "grid_ratio")];
        }
    }

}

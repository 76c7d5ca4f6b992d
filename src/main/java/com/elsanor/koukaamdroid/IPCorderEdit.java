/*
 * Lets the user create or edit one IPCorder entry (name, host, port, username and password) stored
 * through IPCorderDbAdapter. onCreate opens the adapter, then fills the fields either from a saved
 * bundle or from the database row named by the ROW_ID extra. Host, username and password are
 * decrypted for display and encrypted again before any save, using the crypto module held by
 * IPCorderList's session manager. The save button writes the fields as a new row or as an update
 * to an existing row, then finishes. If the crypto module is missing at start, the activity
 * finishes with RESULT_CANCELED instead.
 */
package com.elsanor.koukaamdroid;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elsanor.koukaamdroid.common.LogoBarHandler;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.database.IPCorderDbAdapter;
import com.elsanor.koukaamdroid.dataconfig.IPCorderDataItem;

/**
 * This Activity handles editing of a IPCorder.
 */
public class IPCorderEdit extends Activity {

    /**
     * Null marks a new entry; it is set from the ROW_ID extra, from saved state, or from the id
     * returned by the insert in saveStateToDB.
     */
    private Long mRowId;
    private IPCorderDbAdapter mDbHelper;
    private EditText mCorderName;
    private EditText mCorderIp;
    private EditText mCorderPort;
    private EditText mCorderUsername;
    private EditText mCorderPassword;

    private static final String ENTRY_ITEM = "entry_item";
    public static final String ROW_ID = "row_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Messenger.register(this);
        
        // Runs before the crypto module check below, which reads the session manager through
        // IPCorderList.
        IPCorderList.restoreState(savedInstanceState);
        
        mDbHelper = new IPCorderDbAdapter(this);
        mDbHelper.open();
        setContentView(R.layout.ipcorder_edit);
        
        //Init LogoBarHandler.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        LogoBarHandler logoBarHandler = new LogoBarHandler(this, false);
        logoBarHandler.setTitle(getString(R.string.ipcEdit_title));

        /* Check if the crypto module is ready. */
        if (IPCorderList.getSessionManager().getCryptoModule() == null) {
            // On this path none of the field views are bound and no click listener is set.
            Messenger.warning("IPCorderEdit:onCreate", "Crypto module not ready. Terminating activity.");
            setResult(RESULT_CANCELED);
            finish();
        } else {
            mCorderName = (EditText) findViewById(R.id.ipcEdit_corderName);
            mCorderIp = (EditText) findViewById(R.id.ipcEdit_corderIp);
            mCorderPort = (EditText) findViewById(R.id.ipcEdit_corderPort);
            mCorderUsername = (EditText)findViewById(R.id.ipcEdit_corderUsername);
            mCorderPassword = (EditText) findViewById(R.id.ipcEdit_corderPassword);
            Button confirmButton = (Button) findViewById(R.id.ipcEdit_save);

            if (savedInstanceState != null) {
                // The saved item was built by getActualDataItem, so its host, username and
                // password are encrypted and setActualDataItem decrypts them again.
                mRowId = (Long) savedInstanceState.getSerializable(ROW_ID);
                setActualDataItem((IPCorderDataItem) savedInstanceState.getSerializable(ENTRY_ITEM));
            } else {
                Bundle extras = getIntent().getExtras(); 
                // If extras exist but hold no ROW_ID, Bundle.getLong yields 0 rather than null.
                mRowId = extras != null ? extras.getLong(ROW_ID) : null;
                // Fill the views from the DB entry, if already set.
                populateFieldsFromDB();
            }

            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // If empty, insert a proper default.
                    if (mCorderName.getText().toString().equals("")) {
                        mCorderName.setText("IPCorder");
                    }        
                    // The result is set before saving and finishing, so the caller sees RESULT_OK
                    // once the row is written.
                    setResult(RESULT_OK);
                    saveStateToDB();
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Messenger.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Messenger.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the adapter opened in onCreate.
        mDbHelper.close();
    }

    /**
     * Return a IPCorderDataItem that represents the fields displayed.
     * Host, username and password are encrypted at this point.
     * @return IPCorderDataItem  {IPCorderDataItem} Item representing the displayed values.
     */
    private IPCorderDataItem getActualDataItem() {
        // Parse port.
        int port = 80;      // 80: Default port.
        // Example: "8080" gives 8080, while "" or "abc" throws, is logged, and leaves port at 80.
        try {
            port = Integer.parseInt(mCorderPort.getText().toString());
        } catch (NumberFormatException e) {
            Messenger.info("IPCorderEdit:IPCorderDataItem", "Number format error: " + e.getMessage());
        }
        // Encrypt hostname, username and password, then build the data item.
        IPCorderDataItem newDataItem = new IPCorderDataItem(mCorderName.getText().toString(), 
                IPCorderList.getSessionManager().getCryptoModule().encrypt(mCorderIp.getText().toString()),
                port, 
                IPCorderList.getSessionManager().getCryptoModule().encrypt(mCorderUsername.getText().toString()), 
                IPCorderList.getSessionManager().getCryptoModule().encrypt(mCorderPassword.getText().toString()), 
                null);        
        return newDataItem;
    }

    /**
     * Populate the fields of the view with the data from the given IPCorderDataItem. 
     * The data are still encrypted at this point, and so are decrypted as needed.
     * @param newDataItem {IPCorderDataItem} The data item which should be represented in the fields displayed.
     */
    private void setActualDataItem(IPCorderDataItem newDataItem) {
        // A null item leaves the fields as they were inflated.
        if (newDataItem != null) {
            mCorderName.setText(newDataItem.title);
            mCorderIp.setText(IPCorderList.getSessionManager().getCryptoModule().decrypt(newDataItem.host));
            mCorderPort.setText(newDataItem.port.toString());
            mCorderUsername.setText(IPCorderList.getSessionManager().getCryptoModule().decrypt(newDataItem.username));
            mCorderPassword.setText(IPCorderList.getSessionManager().getCryptoModule().decrypt(newDataItem.password));
        }
    }

    private void populateFieldsFromDB() {
        if (mRowId != null) {
            // startManagingCursor ties the cursor's lifecycle to this activity; the columns are
            // then read by name.
            Cursor corderEntry = mDbHelper.fetchIPCorderEntry(mRowId);
            startManagingCursor(corderEntry);
            mCorderName.setText(corderEntry.getString(
                    corderEntry.getColumnIndexOrThrow("title")));
            mCorderIp.setText(IPCorderList.getSessionManager().getCryptoModule().decrypt(
                    corderEntry.getString(
                            corderEntry.getColumnIndexOrThrow("ip"))));
            mCorderPort.setText(corderEntry.getString(
                    corderEntry.getColumnIndexOrThrow("port")));
            mCorderUsername.setText(IPCorderList.getSessionManager().getCryptoModule().decrypt(
                    corderEntry.getString(
                            corderEntry.getColumnIndexOrThrow("username"))));
            mCorderPassword.setText(IPCorderList.getSessionManager().getCryptoModule().decrypt(
                    corderEntry.getString(
                            corderEntry.getColumnIndexOrThrow("password"))));
        } else {
            // A new entry shows port 80, the same default that getActualDataItem falls back to.
            mCorderPort.setText("80");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stored item carries encrypted values, and mRowId may be null for an entry that has
        // not been saved yet.
        outState.putSerializable(ENTRY_ITEM, getActualDataItem());
        outState.putSerializable(ROW_ID, mRowId);
        // Saves IPCorderList's state into the same bundle, so IPCorderList.restoreState in
        // onCreate can read it back.
        IPCorderList.saveState(outState);
    }

    /**
     * Save the fields' state to DB.
     */
    private void saveStateToDB() {
        IPCorderDataItem representativeItem = getActualDataItem();
        // With no row yet, a new entry is created; otherwise the existing row is overwritten with
        // the current fields.
        if (mRowId == null) {
            long id = mDbHelper.createIPCorderEntry(representativeItem);
            // Only a positive id is kept; otherwise mRowId stays null, so a later save would try
            // to insert again.
            if (id > 0) {
                mRowId = id;
            }
        } else {
            mDbHelper.updateIPCorderEntry(mRowId, representativeItem);
        }
    }
}

/*
 * Lists the stored recorder configurations from the local database and locks the app behind an
 * optional application password whose hash is kept as the "password" setting. onCreate builds or
 * reuses a crypto manager in the static session manager; it then either asks for the password or
 * moves straight on to onCreateContinue, which checks the hash, derives the key for stored entries
 * and sets up the list, communicator and welcome dialog. A tapped entry is decrypted and handed to
 * the home activity through the session manager, and the home activity's result chain is shown or
 * turned into a logout. Inner helpers run the welcome/licence dialog, the remote-access dialog,
 * the password change that re-encrypts every entry, and a debug-level switch hidden in the
 * password-change fields.
 */
package com.elsanor.koukaamdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elsanor.koukaamdroid.common.DialogClickListener;
import com.elsanor.koukaamdroid.common.DialogFactory;
import com.elsanor.koukaamdroid.common.IPasswordDialogListener;
import com.elsanor.koukaamdroid.common.ISaveState;
import com.elsanor.koukaamdroid.common.LogoBarHandler;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.common.Messenger.MessageLevel;
import com.elsanor.koukaamdroid.common.PasswordDialog;
import com.elsanor.koukaamdroid.communicator.Communicator;
import com.elsanor.koukaamdroid.communicator.CommunicatorCallbacks;
import com.elsanor.koukaamdroid.communicator.xml.Logout;
import com.elsanor.koukaamdroid.communicator.xml.RemoteAccess;
import com.elsanor.koukaamdroid.communicator.xml.RemoteAccess.ERemoteAccess;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.crypto.CryptoManager;
import com.elsanor.koukaamdroid.database.IPCorderDbAdapter;
import com.elsanor.koukaamdroid.dataconfig.IPCorderDataItem;
import com.elsanor.koukaamdroid.ipcorderlist.ContextPackageDataItem;
import com.elsanor.koukaamdroid.ipcorderlist.ContextPackageDisconnect;
import com.elsanor.koukaamdroid.ipcorderlist.ContextPackageMessage;
import com.elsanor.koukaamdroid.ipcorderlist.ContextPackageResult;
import com.elsanor.koukaamdroid.ipcorderlist.SessionManager;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.CommunicationListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.LogoutListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.RemoteAccessListener;
import com.elsanor.koukaamdroid.sessiondatamanager.dataholders.PreferencesDataHolder;

/**
 * This is main class, connected with main window on application's
 * screen.
  */
public class IPCorderList extends Activity
	implements IPasswordDialogListener, LogoutListener, CommunicationListener {
	
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; ACTIVITY_CREATE and
     * ACTIVITY_EDIT both just refill the list.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_EDIT = 1;
    private static final int ACTIVITY_IPCHOME = 10;
    /**
     * Identifier given to the application password dialog; onPasswordProvided and
     * onPasswordCanceled compare against it to tell it apart from recorder row ids, which
     * handleIpcorderLogin passes as the identifier.
     */
    private static final int PASSWORD_APPLICATION = -1;
	
	/**
	 * Opened in onCreate and closed in onDestroy; stays null when onCreate finishes early because
	 * the activity is not the task root.
	 */
	private IPCorderDbAdapter mDbHelper;
		
    // Activity properties
    private static SessionManager sessionManager;
    /**
     * Static, like the session manager above it, so both outlive this activity instance and reach
     * other activities through the static getters; loaded from the database in onCreateContinue
     * and carried across recreation by saveState/restoreState.
     */
    private static PreferencesDataHolder preferencesDataHolder;
    
    private LogoBarHandler logoBarHandler;
    
    private WelcomeDialogHandler welcomeDialogHandler;
    private RemoteAccessHandler remoteAccessHandler;
    
    private ListView mIPCorderListView;
    
		/**
		 * Set to true, under the activity's lock, just before any child activity starts;
		 * onBackPressed reads it to decide whether to drop the session, and onResume clears it
		 * once this activity is visible again.
		 */
		private boolean activityExecuted;
    
    /**
     * Created in onCreateContinue together with its callbacks; used for logout and remote-access
     * queries, and its tasks are cancelled in onDestroy.
     */
    private Communicator communicator;
    private CommunicatorCallbacks communicatorCallbacks;
    
    /**
     * Mixed into both getMasterKeyHash and getIPCKey, so the same password yields different keys
     * on different devices.
     */
    private String deviceId;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance started on top of an existing task closes at once, before the database
        // is opened, which is why onPause and onDestroy check their fields for null.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        
				mDbHelper = new IPCorderDbAdapter(this);
        // The database must be open before registerMessenger and the password lookup below, both
        // of which read settings from it.
        mDbHelper.open();
                
        setContentView(R.layout.ipcorder_list);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        logoBarHandler = new LogoBarHandler(this, false);
        logoBarHandler.setTitle(getString(R.string.ipcList_title));
        
				TelephonyManager tm =(TelephonyManager) getBaseContext().getSystemService( android.content.Context.TELEPHONY_SERVICE);
				// Device id from the telephony service, used only as key material for the hashes
				// below.
				deviceId = tm.getDeviceId();
        
				registerMessenger();
				Messenger.info("Koukaamdroid", "onCreate");
                
        restoreState(savedInstanceState);
        welcomeDialogHandler = new WelcomeDialogHandler();
        welcomeDialogHandler.restoreState(savedInstanceState);
        
        // Handle application password dialog
        Cursor cursor = mDbHelper.fetchSettingEntry("password");
        // The managed cursor is closed by the activity's lifecycle, so it is not closed explicitly
        // here.
        startManagingCursor(cursor);
        // An initialized crypto manager that is still set from an earlier instance, as after
        // recreation, skips the prompt; one still waiting for the password prompts again. If a hash
        // is stored, the crypto manager is built from it and the rest of creation waits for
        // onPasswordProvided or onPasswordCanceled. Otherwise the keys come from the empty password
        // and creation continues at once.
        if(sessionManager.getCryptoManager() == null || !sessionManager.getCryptoManager().isInitialized()){
        	if(cursor.getCount() >= 1){
        		String userKey = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        		sessionManager.setCryptoManager(new CryptoManager(userKey));
                
        		PasswordDialog passwordInput = new PasswordDialog(this);
        		passwordInput.getPassword(IPCorderList.this, R.style.FullHeightDialogDark, getResources().getString(R.string.ipcList_application_password), PASSWORD_APPLICATION);
        		
        		Messenger.info("Koukaamdroid", "onCreate - password dialog");
        		
        		// Returning here leaves the list, communicator and callbacks unset until
        		// onPasswordProvided calls onCreateContinue, or onPasswordCanceled finishes the
        		// activity.
        		return;
        	}
        	else{
        		// No stored hash: the manager is built from the hash of the empty password, and
        		// onCreateContinue("") then checks that same hash.
        		sessionManager.setCryptoManager(new CryptoManager(getMasterKeyHash("", deviceId)));
                
        		onCreateContinue("");
        	}
        }
        else{
        	onCreateContinue("");
        }
    }
    
    /** Checks the application password against the master key and finishes creating the activity */
    private void onCreateContinue(String userPassword){
        // Only a manager that is not yet initialized is checked; one initialized earlier goes
        // straight to building the screen.
        if(!sessionManager.getCryptoManager().isInitialized()){
            if(!sessionManager.getCryptoManager().isValidMasterKey(getMasterKeyHash(userPassword, deviceId))){
            	// A wrong password clears the crypto manager so the next creation starts over; the
            	// dialog's OK listener finishes the activity.
            	sessionManager.setCryptoManager(null);
                
                FatalErrorClickOk positiveButtonListener;
                
                Dialog dialog = DialogFactory.getErrorMessageDialog(IPCorderList.this, 
                        			getResources().getString(R.string.ipcList_wrong_password_title), 
                        			getResources().getString(R.string.ipcList_wrong_password_message),
                        			false, 
                        			positiveButtonListener = new FatalErrorClickOk());
                
                positiveButtonListener.manageDialog(dialog);
                
                dialog.show();
                
                return;
            }
            // The entry key comes from the same password but uses a different padding literal and
            // hash order, so it differs from the master-key hash stored in settings.
            sessionManager.getCryptoManager().initIpcKey(getIPCKey(userPassword, deviceId));
        }
        
        // Loaded only after the password check, so nothing from the database is read into the
        // holder while the app is locked.
        preferencesDataHolder.loadFromDb(mDbHelper);
        
        mIPCorderListView = (ListView) findViewById(R.id.ipcList);
        mIPCorderListView.setEmptyView(findViewById(android.R.id.empty));
        
        remoteAccessHandler = new RemoteAccessHandler();
        communicatorCallbacks = new CommunicatorCallbacks();
        // The communicator reports results only through communicatorCallbacks; the three listeners
        // registered below are removed again in onDestroy.
        communicator = new Communicator(null, communicatorCallbacks, null);
        
        communicatorCallbacks.registerLogoutListener(this);
        communicatorCallbacks.registerRemoteAccessListener(remoteAccessHandler);
        communicatorCallbacks.registerCommunicationListener(this);

        fillIPCorderTitles();
        handleAddIPCorderButton();

        // Long-pressing a row opens the context menu handled in onContextItemSelected (edit,
        // delete, remote-access login).
        registerForContextMenu(mIPCorderListView);
        
        mIPCorderListView.setOnItemClickListener(new OnItemClickListener(){
	      	@Override
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	      		synchronized(this) {
		      		// The session manager can be null after a back press that did not finish the
		      		// activity yet, so a tap is reported as an error instead of logging in.
		      		if(sessionManager == null)
		      			Messenger.error(getResources().getString(R.string.ipcList_session_manager_error_title), 
		      							getResources().getString(R.string.ipcList_session_manager_error_message));
		      		else
		      			handleIpcorderLogin(id);
	      		}
         }});
        // Called last; cancelling the welcome dialog finishes the activity, so the list is never
        // used without it being handled at least once.
        welcomeDialogHandler.handleWelcomeDialog();
        
        Messenger.info("Koukaamdroid", "created");
    }

    /**
     * A stored "message_level" setting sets that level and shows a short notice; without it,
     * messages are set to NONE. DebugModeSetter writes this setting, so a change takes effect on
     * the next onCreate.
     */
    private void registerMessenger(){
        Messenger.register(this);
        
        Cursor cursor = mDbHelper.fetchSettingEntry("message_level");
        if(cursor.getCount() >= 1){
        	String level = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        	Messenger.setMessageLevel(MessageLevel.getMessageLevel(level));
        	Messenger.shortMessage("Debug mode enabled.");
        }
        else{
        	Messenger.setMessageLevel(MessageLevel.NONE);
        }
        // This cursor is not managed by the activity, so it is closed here.
        cursor.close();
    }
        
    @Override
    public void onPause() {
    	Messenger.info("Koukaamdroid", "onPause");
        super.onPause();
        
        // logoBarHandler is null when onCreate finished early as a non-root instance.
        if(logoBarHandler != null)
            logoBarHandler.setSpinnerState(false, false);
        
        // Paired with the registration in onResume, so messages are shown only while the activity
        // is in the foreground.
        Messenger.unregister(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	Messenger.register(this);
    	Messenger.info("Koukaamdroid", "onResume");
    	// Back on screen means no child activity is running any more, so a later back press may
    	// drop the session again.
    	activityExecuted = false;
    }
           
    @Override
    public void onDestroy(){
    	Messenger.info("Koukaamdroid", "onDestroy");
        super.onDestroy();

        // These can be null if the activity finished before onCreateContinue ran, for example a
        // non-root instance or a cancelled password prompt.
        if(communicatorCallbacks != null){
            communicatorCallbacks.unregisterLogoutListener(this);
            communicatorCallbacks.unregisterRemoteAccessListener(remoteAccessHandler);
            communicatorCallbacks.unregisterCommunicationListener(this);
        }
        if(communicator != null)
            communicator.cancelTasks();
        if(mDbHelper != null)
            mDbHelper.close();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	Messenger.info("Koukaamdroid", "onSaveInstanceState");
        // Saves the static holders plus the welcome dialog's handled flag, so recreation does not
        // show the welcome dialog again.
        saveState(outState);
        if(welcomeDialogHandler != null)
            welcomeDialogHandler.saveState(outState);
    }
    
    /**
     * Writes each holder that still exists into the bundle; a holder set to null by a back press
     * or cancel is skipped.
     */
    public static void saveState(Bundle outState){
        if(sessionManager != null)
            sessionManager.saveState(outState);
                
        if(preferencesDataHolder != null)
            preferencesDataHolder.saveState(outState);
    }
    
    /**
     * Each holder is created lazily and then filled from the bundle, which is null on a fresh
     * start; an existing session manager keeps its crypto manager, which is what lets onCreate
     * skip the password prompt after recreation.
     */
    public static void restoreState(Bundle inState){
        if(sessionManager == null)
            sessionManager = new SessionManager();
        sessionManager.restoreState(inState);
        
        if(preferencesDataHolder == null)
            preferencesDataHolder = new PreferencesDataHolder();
        preferencesDataHolder.restoreState(inState);
        
        new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
        };
    }
    
    /**
     * Read by other activities; returns null after the session has been dropped by back, a cancel
     * or a failed password.
     */
    public static SessionManager getSessionManager(){
        return sessionManager;
    }
    
    /**
     * Shared preference holder; can be null only before the first restoreState.
     */
    public static PreferencesDataHolder getPreferencesDataHolder(){
        return preferencesDataHolder;
    }

    @Override
    public void onBackPressed() {
      // Locks the same activity monitor as the places that set activityExecuted, so the flag and
      // the session manager change together.
      synchronized (this) {
        // With a child already starting, the session is kept so that child still finds it;
        // otherwise it is dropped and the next launch asks for the password again.
        if (activityExecuted)
          Messenger.warning("Back button ignored", "Child activity already started, ignoring back button.");
        else      
          sessionManager = null;
      }
      super.onBackPressed();
    }
    
    /**
     * Fill up a list with IPCorders read from database; list entries are titles.
     */
    private void fillIPCorderTitles() {
        // Managed cursor over all titles; a new cursor and adapter replace the old ones on every
        // refill.
        Cursor noteCursor = mDbHelper.fetchAllIPCorderTitles();
        startManagingCursor(noteCursor);
        
        // Maps the "title" column to the list item's text view; SimpleCursorAdapter also needs an
        // "_id" column, whose value becomes each row's id.
        String[] from = new String[] { "title" };
       
        int[] to = new int[] { R.id.ipcorder_list_item };
        
        SimpleCursorAdapter notes =
            new SimpleCursorAdapter(this, R.layout.ipcorder_list_item, noteCursor, from, to);
        mIPCorderListView.setAdapter(notes);
    }
    
    /**
     * Reads the entry, decrypts its stored password with the session's crypto module, and either
     * prompts for it (using the row id as the dialog identifier) or logs in directly. A password
     * typed into the prompt goes through onPasswordProvided and is not stored.
     */
    private void handleIpcorderLogin(long id){
        Cursor cursor = mDbHelper.fetchIPCorderEntry(id);
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String password = sessionManager.getCryptoModule().decrypt(
                                    cursor.getString(cursor.getColumnIndexOrThrow("password")));
        
        if(password == null || password.equals("")){
            PasswordDialog passwordInput = new PasswordDialog(this);
            passwordInput.getPassword(IPCorderList.this, R.style.FullHeightDialogDark, getResources().getString(R.string.ipcList_password_title, title), id);
        } else{
        	activityExecuted = true;
            startIPCorderHomeActivity(id, password);
        }
        cursor.close();
    }
    
    /**
     * Handle displaying of message shown when displayed list of IPCorders is empty.
     */
    private void handleAddIPCorderButton(){
        Button mEmptyButton = (Button) findViewById(R.id.ipcList_empty_button);        
        mEmptyButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    createIPCorderConfig();
			}
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ipcorder_list_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // add_ipcorder opens the editor for a new entry; application_password opens the
        // password-change dialog.
        switch (item.getItemId()) {
        	case R.id.add_ipcorder:
        		createIPCorderConfig();
        		return true;
        	case R.id.application_password:
            changeApplicationPassword();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ipcorder_list_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the _id of the long-pressed row, supplied by the cursor adapter.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.edit:
              synchronized (this) {
                activityExecuted = true;
                Intent i = new Intent(this, IPCorderEdit.class);
                i.putExtra("row_id", info.id);
                startActivityForResult(i, ACTIVITY_EDIT);
              }
                
                return true;
            case R.id.delete:
                // The list is refilled right away so the deleted row disappears.
                mDbHelper.deleteIPCorderEntry(info.id);
                fillIPCorderTitles();
                return true;
            case R.id.login_access:
            	synchronized(this){
                    // Only opens the dialog and starts the access query; the login itself follows
                    // when the user presses the dialog's login button.
                    remoteAccessHandler.showAccessDialog(info.id);
            	}
                return true;
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * Create a new IPCorder.
     */
    private void createIPCorderConfig() {
    	Messenger.info("Koukaamdroid", "createIPCorderConfig");
      synchronized (this) {
        // Set before startActivityForResult so a back press during the switch does not drop the
        // session.
        activityExecuted = true;
        Intent i = new Intent(this, IPCorderEdit.class);
        startActivityForResult(i, ACTIVITY_CREATE);
      }
    }
    
    /**
     * Handle starting of main IPC order activity.
     * 
     * @param rowId  Database ID of selected IPCorder configuration.
     * @param password  Password used to authenticate in IPCorder.
     */
    private void startIPCorderHomeActivity(long rowId, String password) {
      Messenger.info("Koukaamdroid", "startIPCorderHomeActivity");
        // Same null guard as the item click, since onPasswordProvided can arrive after the session
        // was dropped.
        if(sessionManager == null)
            Messenger.error(getResources().getString(R.string.ipcList_session_manager_error_title), 
                            getResources().getString(R.string.ipcList_session_manager_error_message));
        else{
            Cursor cursor = mDbHelper.fetchIPCorderEntry(rowId);
            // Title and port are read as stored, while address and username are decrypted; the
            // password arrives already in plain text. getForcedRemoteAccess clears its value, so a
            // forced mode applies to this one login only.
            IPCorderDataItem ipcorder = new IPCorderDataItem(
                    cursor.getString(cursor.getColumnIndexOrThrow("title")), 
                    sessionManager.getCryptoModule().decrypt(cursor.getString(cursor.getColumnIndexOrThrow("ip"))), 
                    cursor.getInt(cursor.getColumnIndexOrThrow("port")), 
                    sessionManager.getCryptoModule().decrypt(cursor.getString(cursor.getColumnIndexOrThrow("username"))), 
                    password,
                    remoteAccessHandler.getForcedRemoteAccess());
            cursor.close();
            
            // The Intent carries no extras; the home activity gets the selected item and row id
            // through the static session manager.
            sessionManager.setActualIPCorderDataItem(ipcorder);
            sessionManager.setActualIPCorderId(rowId);
            
            Intent i = new Intent(this, IPCorderHome.class);
            startActivityForResult(i, ACTIVITY_IPCHOME);
        }
    }
    
    /**
     * Handle starting of application password edition dialog.  
     */
    private void changeApplicationPassword(){
        PasswordChangeManager manager = new PasswordChangeManager();
        manager.executePasswordChange();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	Messenger.info("Koukaamdroid", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle extras;
        // A cancelled result is ignored for every request code, including the home activity's.
        if(resultCode != RESULT_CANCELED){
            switch(requestCode) {
	            case ACTIVITY_CREATE:
	            case ACTIVITY_EDIT:
	                fillIPCorderTitles();
	                break;
	            case ACTIVITY_IPCHOME:
	                // Without extras the result package is null and handleIPCHomeFinish does
	                // nothing.
	                extras = intent.getExtras();
	                ContextPackageResult resultPackage =
	                        (extras==null)
	                        ? null
	                        : (ContextPackageResult) extras.getSerializable("result_package");
	                handleIPCHomeFinish(resultPackage);
	            default:
	            }
        }
    }
    
    
    /**
     * Handles finishing of main IPCorder activity.
     * 
     * @param resultPackage  Information sent back by ending activity, to be displayed for user.
     */
    private void handleIPCHomeFinish(ContextPackageResult resultPackage){
    	Messenger.info("Koukaamdroid", "handleIPCHomeFinish");
        // The result is a linked chain walked through next; each node can show an error dialog,
        // start a logout, or both. For a chain message → disconnect, the dialog is shown first,
        // then logout starts and the spinner turns on until onUpdateLogout turns it off.
        while(resultPackage != null){
            if(resultPackage instanceof ContextPackageMessage){
                ContextPackageMessage tmpMessageContext = (ContextPackageMessage)resultPackage;
                DialogFactory.showErrorMessageDialog(this, 
                        tmpMessageContext.title, 
                        tmpMessageContext.message,
                        true);
            }
            if(resultPackage instanceof ContextPackageDisconnect){
                communicator.logout((ContextPackageDisconnect)resultPackage);
                // Marks a transfer as running; onUpdateLogout reports false once the logout answer
                // arrives.
                communicatorCallbacks.onCommunicationStateChanged(true);
            }
            resultPackage = resultPackage.next;
        }
    }
        
    /**
     * Handles finishing of logging out from IPCorder.
     * 
     * @param logout  Result of the logout request, or null if it failed.
     */
    @Override
    public void onUpdateLogout(Logout logout){
        // Stops the spinner started in handleIPCHomeFinish.
        communicatorCallbacks.onCommunicationStateChanged(false);
        // A null result or any error except notAuthorized shows the failure notice; a
        // notAuthorized error is not reported.
        if(logout == null || 
                (logout.isError() && logout.getError().code != ResponseParser.ErrorCode.notAuthorized.getCode()))
            Messenger.shortMessage(getResources().getString(R.string.ipcList_logout_failed_message));
    }

    @Override
    public void onCommunicationState(boolean transfer) {
        Messenger.info("Koukaamdroid", "onCommunicationState: " + transfer);
        // Spinner follows the transfer flag reported by the communication callbacks.
        logoBarHandler.setSpinnerState(transfer, true);
    }

    /*
     * Methods inherited from IPasswordDialogListener 
     */
    @Override
    public void onPasswordCanceled(long identifier) {
         // Cancelling the application password drops the session and closes the app; cancelling a
         // recorder password leaves the list open.
         if(identifier == PASSWORD_APPLICATION){
            sessionManager = null;
            finish();
        }
    }

    @Override
    public void onPasswordProvided(long identifier, String password) {
        if(identifier == PASSWORD_APPLICATION){
            // Resumes the creation that onCreate stopped at the password prompt.
            onCreateContinue(password);            
        } else{
          synchronized (this) {
            // Here identifier is the row id handed to the prompt in handleIpcorderLogin.
            activityExecuted = true;
            startIPCorderHomeActivity(identifier, password);            
          }
        }
    }
    
    /**
     * Passwords shorter than 10 characters are padded with the leading characters of a fixed
     * literal up to 10; for example "abc" gains the literal's first 7 characters. Longer passwords
     * are used as they are. The result is hashed with the device id appended.
     */
    private static String getMasterKeyHash(String userKey, String deviceId){
        if(userKey.length() < 10){
            String licence = "ipcList_application_name";
            userKey += licence.substring(0, 10 - userKey.length());
        }
        return CryptoManager.hash(userKey + deviceId);
    }
    
    /**
     * Same padding as getMasterKeyHash but with a different literal and the device id placed
     * first, so the entry key never equals the stored master-key hash for the same password.
     */
    private static String getIPCKey(String userKey, String deviceId){
        if(userKey.length() < 10){
            String licence = "ipcorder_list_item";
            userKey += licence.substring(0, 10 - userKey.length());
        }
        return CryptoManager.hash(deviceId + userKey);
    }
    
    /**
     * The class implements callbacks with the purpose of
     * responding on users actions from welcome dialog.
     * Callback methods are called from dialog
     * 
     * @see welcomeDialogHandler.handleWelcomeDialog() and
     * R.layout.welcome_dialog.xml
     */
    private class WelcomeDialogHandler 
    	  implements View.OnClickListener, OnCheckedChangeListener, OnCancelListener, ISaveState {
        
        // Member variables ----------------------------------------------------
        private final static String WELCOME_DIALOG_HANDLED = "welcome_dialog_handled";
        /**
         * Setting values compared with the stored "welcome_dialog_hide" and
         * "welcome_dialog_licence" entries; a stored licence value other than LICENCE_VERSION
         * makes the dialog show again.
         */
        private final static String HIDE_WELCOME_DIALOG_KEYWORD = "hide_welcome_dialog";
        private final static String LICENCE_VERSION = "1";
        
        /**
         * Set once OK is pressed and kept across recreation through saveState/restoreState, so the
         * dialog is not shown twice in one session.
         */
        private boolean handled = false;        
        
        /**
         * These views are looked up only when the dialog is shown; onClick tells its sources apart
         * by comparing against them.
         */
        private LinearLayout recomendations_title;
        private LinearLayout safety_title;
        private LinearLayout licence_title;
        
        private ImageView recomendations_rollout;
        private ImageView safety_rollout;
        private ImageView licence_rollout;
        
        private LinearLayout recomendations;
        private LinearLayout safety;
        private LinearLayout licence;
        
        private CheckBox licenceAgree;
        private CheckBox neverShow;
        
        private Button buttonOk;
        
        private Dialog dialog;
        // private Methods -----------------------------------------------------
        private void handleWelcomeDialog(){
            // The dialog shows when the hide setting is missing or differs, or the licence setting
            // is missing or differs. With both stored and matching it is skipped; with hide stored
            // but no licence it shows with "never show" already checked.
            if(!handled){
                boolean showDialog = false;
                boolean licenceChecked = false;
                boolean hideWelcomeDialogChecked = false;
                
                Cursor cursor = mDbHelper.fetchSettingEntry("welcome_dialog_hide");
                if(cursor.getCount() >= 1){
                    String status = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    if(HIDE_WELCOME_DIALOG_KEYWORD.equals(status)){
                        hideWelcomeDialogChecked = true;
                    } else{
                        showDialog = true;
                    }
                }
                else{
                    showDialog = true;
                }
                cursor.close();
                
                cursor = mDbHelper.fetchSettingEntry("welcome_dialog_licence");
                if(cursor.getCount() >= 1){
                    String version = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    if(LICENCE_VERSION.equals(version))
                        licenceChecked = true;
                    else
                        showDialog = true;
                }
                else{
                    showDialog = true;
                }
                cursor.close();
                
                if(showDialog){
                    dialog = new Dialog(IPCorderList.this, R.style.FullHeightDialogDark);
                
                    dialog.setContentView(R.layout.welcome_dialog);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(this);
                    
                    // Find all views
                    recomendations_title = (LinearLayout) dialog.findViewById(R.id.recomendations_title);
                    safety_title = (LinearLayout) dialog.findViewById(R.id.safety_title);
                    licence_title = (LinearLayout) dialog.findViewById(R.id.licence_title);
                    
                    recomendations_rollout = (ImageView) dialog.findViewById(R.id.recomendations_rollout);
                    safety_rollout = (ImageView) dialog.findViewById(R.id.safety_rollout);
                    licence_rollout = (ImageView) dialog.findViewById(R.id.licence_rollout);
                    
                    recomendations = (LinearLayout) dialog.findViewById(R.id.recomendations);
                    safety = (LinearLayout) dialog.findViewById(R.id.safety);
                    licence = (LinearLayout) dialog.findViewById(R.id.licence);
                    
                    licenceAgree = (CheckBox) dialog.findViewById(R.id.checkbox_licence);
                    neverShow = (CheckBox) dialog.findViewById(R.id.checkbox_never_show);
                    
                    buttonOk = (Button) dialog.findViewById(R.id.button_ok);
                    
                    // Set OnClickListeners
                    recomendations_title.setOnClickListener(this);
                    safety_title.setOnClickListener(this);
                    licence_title.setOnClickListener(this);
                    
                    licenceAgree.setOnCheckedChangeListener(this);
                    
                    buttonOk.setOnClickListener(this);
                    
                    // Set views
                    neverShow.setChecked(hideWelcomeDialogChecked);
                    licenceAgree.setChecked(licenceChecked);
                    // OK stays disabled until the licence box is checked, and onCheckedChanged
                    // keeps it in step afterwards.
                    buttonOk.setEnabled(licenceAgree.isChecked());
                    
                    dialog.show();
                }
            }
        }
        
        // Public override methods ---------------------------------------------
        /*
         * Methods inherited from OnClickListener
         */
        @Override
        public void onClick(View v) {
            if(v == recomendations_title){
                handleRollout(recomendations_rollout, recomendations);
            } else if(v == safety_title){
                handleRollout(safety_rollout, safety);
            } else if(v == licence_title){
                handleRollout(licence_rollout, licence);
            } else{
                // Any other click is the OK button, the only other view given this listener. Both
                // settings are deleted and rewritten from the checkboxes, so unchecking one
                // removes its stored value.
                mDbHelper.deleteSetting("welcome_dialog_licence");
                if(licenceAgree.isChecked())
                    mDbHelper.createSetting("welcome_dialog_licence", LICENCE_VERSION);
                
                mDbHelper.deleteSetting("welcome_dialog_hide");
                if(neverShow.isChecked())
                    mDbHelper.createSetting("welcome_dialog_hide", HIDE_WELCOME_DIALOG_KEYWORD);
                
                handled = true;
                dialog.dismiss();
            }
        }
        /*
         * Methods inherited from OnCheckedChangeListener
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the licence box has this listener, so the check only guards against other
            // sources.
            if(buttonView == licenceAgree)
                buttonOk.setEnabled(licenceAgree.isChecked());
        }
        /*
         * Methods inherited from ISaveState
         */
        @Override
        public void saveState(Bundle outState) {
            outState.putBoolean(WELCOME_DIALOG_HANDLED, handled);
        }

        @Override
        public void restoreState(Bundle inState) {
            if(inState != null && inState.containsKey(WELCOME_DIALOG_HANDLED)){
                handled = inState.getBoolean(WELCOME_DIALOG_HANDLED);
            }
        }

        private void handleRollout(ImageView src, LinearLayout viewToRollout){
            // Drawable level 0 means collapsed and 1 expanded; each click flips the level and
            // shows or hides the matching section.
            boolean showChildViews = (src.getDrawable().getLevel() == 0);
            int drawableLevel = (showChildViews ? 1 : 0);
            
            src.getDrawable().setLevel(drawableLevel);
            if(showChildViews)
                viewToRollout.setVisibility(View.VISIBLE);
            else
                viewToRollout.setVisibility(View.GONE);
        }
        /*
         * Methods inherited from OnCancelListener
         */
		@Override
		public void onCancel(DialogInterface dialog) {
	        // Cancelling the welcome dialog, for example with back, drops the session and closes
	        // the app, so the licence cannot be skipped.
	        if(this.dialog == dialog){
	            sessionManager = null;
	            finish();
	        }
		}
    }

    private class RemoteAccessHandler
    				implements View.OnClickListener, OnCancelListener, RemoteAccessListener{
    	/**
    	 * Dialog currently shown and the row id it was opened for; the dialog is set to null when
    	 * it is dismissed or cancelled.
    	 */
    	private Dialog dialog;
    	private long id;
    	
    	/**
    	 * Set by onGotRemoteAccess to the opposite of the detected access mode, cleared when the
    	 * force box is left unchecked or the dialog is cancelled, and read once by
    	 * getForcedRemoteAccess.
    	 */
    	private RemoteAccess.ERemoteAccess forcedRemoteAccess = null;
    	
    	/**
    	 * Shows the dialog first, then asks the communicator for the access mode using only the
    	 * decrypted address and port; onGotRemoteAccess later fills in the message and enables the
    	 * login button.
    	 */
    	private synchronized void showAccessDialog(long id){
            this.id = id;
            
            // Build the remote access dialog
            dialog = new Dialog(IPCorderList.this, R.style.FullHeightDialogDark);
        
            dialog.setContentView(R.layout.remote_access_dialog);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this);
            
            dialog.findViewById(R.id.remote_access_login_button).setOnClickListener(this);
            
            Cursor cursor = mDbHelper.fetchIPCorderEntry(id);
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            IPCorderDataItem ipcorder = new IPCorderDataItem(
                    null, 
                    sessionManager.getCryptoModule().decrypt(cursor.getString(cursor.getColumnIndexOrThrow("ip"))), 
                    cursor.getInt(cursor.getColumnIndexOrThrow("port")), 
                    null,
                    null,
                    null);
            cursor.close();

            // Set remote access dialog title
            TextView remoteAccessTitle = (TextView)dialog.findViewById(R.id.remote_access_title);
            remoteAccessTitle.setText(getResources().getString(R.string.ipcList_access_title, title));
            
            dialog.show();

            ContextPackageDataItem tmpContext = new ContextPackageDataItem();
            tmpContext.dataItem = ipcorder;
            
            communicator.getRemoteAccess(tmpContext);        	
    	}
    	
    	/**
    	 * Read-and-clear, so a forced mode is used by at most one login.
    	 */
    	private ERemoteAccess getForcedRemoteAccess(){
    		ERemoteAccess tmpForcedRemoteAccess = forcedRemoteAccess;
    		forcedRemoteAccess = null;
    		return tmpForcedRemoteAccess;
    	}

    	@Override
		public synchronized void onClick(View v) {
			// Handle press login button
            CheckBox checkboxForce = (CheckBox)dialog.findViewById(R.id.remote_access_checkbox_force);
            // Unchecked means no forcing; checked keeps the opposite mode. For example, detected
            // YES sets the value to NO, and checking the box makes the login use NO.
            if(!checkboxForce.isChecked())
        		forcedRemoteAccess = null;
            
            dialog.dismiss();
            // With the dialog gone, a late onGotRemoteAccess only logs a warning instead of
            // touching a dismissed dialog.
            dialog = null;
            
            // Continues through the normal login path, which reads the forced mode in
            // startIPCorderHomeActivity.
            handleIpcorderLogin(id);
		}

		@Override
		public synchronized void onCancel(DialogInterface dialog) {
			// Remote access dialog was canceled
            communicator.cancelRemoteAccessTasks();
			dialog.dismiss();
			forcedRemoteAccess = null;
			this.dialog = null;
		}
		
		@Override
		public synchronized void onGotRemoteAccess(RemoteAccess remoteAccess){
		    
            // An error is logged here and then shown in the dialog through the final else branch
            // below.
            if(remoteAccess.isError())
              Messenger.warning("Remote access", "Failed to get remote access.");
  		    
            if(dialog == null){
                Messenger.warning("Remote access", "Internal error, remote access dialog not present.");
            } else {
                dialog.setCanceledOnTouchOutside(true);
                
                TextView message = (TextView)dialog.findViewById(R.id.remote_access_message);
                CheckBox checkboxForce = (CheckBox)dialog.findViewById(R.id.remote_access_checkbox_force);

                // Only a known YES or NO answer reveals the force checkbox and enables login;
                // DISABLED, UNKNOWN and errors leave the login button as it was.
                if(!remoteAccess.isError() &&
                            remoteAccess.getRemoteAccess() != RemoteAccess.ERemoteAccess.UNKNOWN &&
                            remoteAccess.getRemoteAccess() != RemoteAccess.ERemoteAccess.DISABLED){
                    checkboxForce.setVisibility(View.VISIBLE);

                    if(remoteAccess.getRemoteAccess() == RemoteAccess.ERemoteAccess.YES){
                        message.setText(R.string.ipcList_access_detected_remote);
                        checkboxForce.setText(R.string.ipcList_access_force_local);
    
                        forcedRemoteAccess = RemoteAccess.ERemoteAccess.NO;
                    }
                    if(remoteAccess.getRemoteAccess() == RemoteAccess.ERemoteAccess.NO){
                        message.setText(R.string.ipcList_access_detected_local);
                        checkboxForce.setText(R.string.ipcList_access_force_remote);
    
                        forcedRemoteAccess = RemoteAccess.ERemoteAccess.YES;
                    }
    
                    dialog.findViewById(R.id.remote_access_login_button).setEnabled(true);
                }
                else if(remoteAccess.getRemoteAccess() == RemoteAccess.ERemoteAccess.DISABLED){
                    message.setText(R.string.ipcList_access_disabled);
                } else {
                    // Uses the server's error message when it is present and non-empty, otherwise
                    // the word "unknown", inside the localized error format.
                    String errorDescription = "unknown";
                    if (remoteAccess.getError() != null && remoteAccess.getError().message != null && remoteAccess.getError().message.length() >0)
                        errorDescription = remoteAccess.getError().message;
                    message.setText(String.format(
                        getResources().getString(R.string.ipcList_access_error),
                        errorDescription
                    ));
                }
            }
		}    	
    }

    /**
     * OK listener for the dialogs after which the activity must close: wrong application password,
     * debug level set, and password changed.
     */
    private class FatalErrorClickOk extends DialogClickListener{
        @Override
        public void onClick(View v){
        	super.onClick(v);
        	
        	finish();
        }
    }

    /**
     * Runs the change-password dialog; its OK handler checks, in order, the debug switch, the old
     * password, the confirmation, and then writes the new password.
     */
    private class PasswordChangeManager{
        private Dialog dialog;
        
        private void executePasswordChange(){
            dialog = new Dialog(IPCorderList.this, R.style.FullHeightDialogDark);
            
            dialog.setContentView(R.layout.ipcorder_application_password);
            TextView message = (TextView)dialog.findViewById(R.id.title);
            message.setText(getResources().getString(R.string.ipcList_application_password));
            dialog.setCancelable(true);
            // Resizes the dialog when the keyboard opens so the three fields stay reachable.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        
            dialog.setOnCancelListener(new OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            
            Button okButton = (Button)dialog.findViewById(R.id.ipcList_ok_button);
            okButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    EditText mPasswordEditText;
                    
                    mPasswordEditText = (EditText) dialog.findViewById(R.id.ipcList_password_old);
                    String oldPassword = mPasswordEditText.getText().toString();
                    
                    mPasswordEditText = (EditText) dialog.findViewById(R.id.ipcList_password_new);
                    String newPassword = mPasswordEditText.getText().toString();
                    
                    mPasswordEditText = (EditText) dialog.findViewById(R.id.ipcList_password_confirm);
                    String confirmPassword = mPasswordEditText.getText().toString();
                    
                    DebugModeSetter debugModeSetter = new DebugModeSetter();
                    // The three fields double as the debug switch: old "debug", new "level",
                    // confirm a level name. A match stores the level and closes the activity
                    // without touching the password.
                    if(debugModeSetter.isDebugModeWithSet(oldPassword, newPassword, confirmPassword)){
                        DialogClickListener positiveButtonListener;
                        Dialog dialog = DialogFactory.getErrorMessageDialog(IPCorderList.this, 
                                getResources().getString(R.string.ipcList_debug_mode_title), 
                                getResources().getString(R.string.ipcList_debug_mode_message),
                                false, 
                                positiveButtonListener = new FatalErrorClickOk());
                        
                        positiveButtonListener.manageDialog(dialog);
                        dialog.show();
                    }
                    else{
                        // A wrong old password or a confirmation mismatch only shows an error and
                        // leaves the dialog open for another try.
                        if(!validateOldPassword(oldPassword)){
                            DialogFactory.showErrorMessageDialog(IPCorderList.this,
                                    getResources().getString(R.string.ipcList_password_dialog_wrong_password_title),
                                    getResources().getString(R.string.ipcList_password_dialog_wrong_password_message),
                                    true);
                        } else if(!newPassword.equals(confirmPassword)){
                            DialogFactory.showErrorMessageDialog(IPCorderList.this,
                                    getResources().getString(R.string.ipcList_password_dialog_password_missmatch_title),
                                    getResources().getString(R.string.ipcList_password_dialog_password_missmatch_message),
                                    true);
                        } else{
                            boolean result = changePassword(newPassword);
                            dialog.dismiss();

                            if(result){
                                // On success the crypto manager is cleared and the activity
                                // closes, so the next start asks for the new password and derives
                                // fresh keys.
                                sessionManager.setCryptoManager(null);
        
                                DialogClickListener positiveButtonListener;
                                Dialog dialog = DialogFactory.getErrorMessageDialog(IPCorderList.this, 
                                        getResources().getString(R.string.ipcList_password_dialog_password_changed_title), 
                                        getResources().getString(R.string.ipcList_password_dialog_password_changed_message),
                                        false, 
                                        positiveButtonListener = new FatalErrorClickOk());
                                
                                positiveButtonListener.manageDialog(dialog);
                                
                                dialog.show();                                
                            } else{
                                DialogFactory.showErrorMessageDialog(IPCorderList.this,
                                        getResources().getString(R.string.ipcList_password_dialog_password_change_error_title),
                                        getResources().getString(R.string.ipcList_password_dialog_password_change_error_message),
                                        true);
                            }
                        }
                    }
                }});            
            dialog.show();
        }
                
        /**
         * Compares the hash of the typed old password with the stored hash; with no stored hash
         * any old password, including an empty one, is accepted.
         */
        private boolean validateOldPassword(String oldPassword){
        	synchronized (this) {
	            boolean result = true;
	            Cursor cursor = mDbHelper.fetchSettingEntry("password");
	            if(cursor.getCount() >= 1){
	                String oldMasterKeyHash = cursor.getString(cursor.getColumnIndexOrThrow("value"));
	                result = getMasterKeyHash(oldPassword, deviceId).equals(oldMasterKeyHash);
	            }
	            cursor.close();
	            return result;
        	}
        }
        
        /**
         * Updates the stored hash, then re-encrypts every entry under the new key. The result is
         * false if the settings write or any entry update fails; the setting is written before the
         * entries are rewritten.
         */
        private boolean changePassword(String newPassword){
        	synchronized (this) {
	            boolean result = true;
	            Cursor cursor;
	            
	            // An empty new password removes the setting, so the next start takes the
	            // no-password branch in onCreate and derives keys from the empty password.
	            if(newPassword.equals(""))
	            	mDbHelper.deleteSetting("password");	            
	            cursor = mDbHelper.fetchSettingEntry("password");

	            // No stored hash: create one unless the new password is empty. Otherwise update
	            // the existing hash.
	            if(cursor.getCount() == 0){
	            	if(!newPassword.equals(""))
	            		result &= mDbHelper.createSetting(
	                			"password", 
	                			getMasterKeyHash(newPassword, deviceId));
	            } else{
	            	result &= mDbHelper.updateSetting(
	                            "password", 
	                            getMasterKeyHash(newPassword, deviceId));
	            }
	            cursor.close();
	            
	            // Renew all ipcorders
	            if(result == true){
	            	Cursor orderCursor = mDbHelper.fetchAllIPCorderEntries();
	                
	                if(orderCursor.getCount() > 0){
	                    long id;
	                    IPCorderDataItem dataItem;
	                    // Built without a master-key hash and given only the new entry key, since
	                    // it is used here only to encrypt.
	                    CryptoManager newCryptoManager = new CryptoManager(null);
	                    
	                    newCryptoManager.initIpcKey(getIPCKey(newPassword, deviceId));
	                    
	                    // A do-while is safe here only because the count check above guarantees at
	                    // least one row. Each sensitive field is decrypted with the current
	                    // session module and encrypted with the new one, while the title stays as
	                    // stored.
	                    do{
	                        id = orderCursor.getLong(orderCursor.getColumnIndexOrThrow("_id"));
	                        dataItem = new IPCorderDataItem(
	                                orderCursor.getString(orderCursor.getColumnIndexOrThrow("title")),
	                                newCryptoManager.encrypt(sessionManager.getCryptoModule().decrypt(orderCursor.getString(orderCursor.getColumnIndexOrThrow("ip")))),
	                                Integer.parseInt(orderCursor.getString(orderCursor.getColumnIndexOrThrow("port"))),
	                                newCryptoManager.encrypt(sessionManager.getCryptoModule().decrypt(orderCursor.getString(orderCursor.getColumnIndexOrThrow("username")))),
	                                newCryptoManager.encrypt(sessionManager.getCryptoModule().decrypt(orderCursor.getString(orderCursor.getColumnIndexOrThrow("password")))),
	                                null
	                                );                   
	                        result &= mDbHelper.updateIPCorderEntry(id, dataItem);
	                    } while(orderCursor.moveToNext());
	                }
	 
	                orderCursor.close();
	            }
	            
	            return result;
        	}
        }
    }
    
    /**
     * Hidden switch reached through the password-change fields; it changes only the stored message
     * level, which registerMessenger applies on the next creation.
     */
    private class DebugModeSetter{
        private boolean isDebugModeWithSet(String login, String password, String flags){
            // True only for old "debug", new "level" and a confirm field equal to one of the four
            // level texts; anything else returns false and the normal password change runs.
            if(login.equals("debug") &&
                    password.equals("level") &&
                    (flags.equals(MessageLevel.NONE.getText()) ||
                     flags.equals(MessageLevel.INFO.getText()) ||
                     flags.equals(MessageLevel.WARNING.getText()) ||
                     flags.equals(MessageLevel.ERROR.getText()))){
                // NONE deletes the setting, which registerMessenger also treats as NONE. Other
                // levels create or update it.
                if(flags.equals(MessageLevel.NONE.getText())){
                    mDbHelper.deleteSetting("message_level");
                }
                else{
                	Cursor cursor = mDbHelper.fetchSettingEntry("message_level");
                	if(cursor.getCount() == 0){
                		mDbHelper.createSetting("message_level", flags);
                	}
                	else{
                		mDbHelper.updateSetting("message_level", flags);
                	}
                	cursor.close();
                }
                return true;
            }
            return false;
        }
    }
}

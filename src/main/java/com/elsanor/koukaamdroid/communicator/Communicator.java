package com.elsanor.koukaamdroid.communicator;

import android.os.AsyncTask;

import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.communicator.dataclass.PtzCommandItem;
import com.elsanor.koukaamdroid.communicator.xml.ContextPackage;
import com.elsanor.koukaamdroid.communicator.xml.DeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.GroupDeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.LayoutGet;
import com.elsanor.koukaamdroid.communicator.xml.Login;
import com.elsanor.koukaamdroid.communicator.xml.Logout;
import com.elsanor.koukaamdroid.communicator.xml.PresetGet;
import com.elsanor.koukaamdroid.communicator.xml.Ptz;
import com.elsanor.koukaamdroid.communicator.xml.Refresh;
import com.elsanor.koukaamdroid.communicator.xml.RemoteAccess;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.communicator.xml.RuleGet;
import com.elsanor.koukaamdroid.communicator.xml.UserButton;
import com.elsanor.koukaamdroid.communicator.xml.XMLRequest;
import com.elsanor.koukaamdroid.dataconfig.IPCorderDataItem;
import com.elsanor.koukaamdroid.ipcorderlist.ContextPackageDataItem;
import com.elsanor.koukaamdroid.ipcorderlist.ContextPackageDisconnect;
import com.elsanor.koukaamdroid.sessiondatamanager.SessionDataManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class communicates with IPC, using Connections and set up callback on each communication.
 */
public class Communicator {
    /**
     * Holds the current Login. Logout and PTZ requests read its session id, and executeRequest
     * replaces the stored login after an automatic re-login.
     */
    private final SessionDataManager sessionDataManager;
    private final ICommunicatorCallbacks callback;
    /**
     * Host, port and credentials of this communicator's recorder. These are used for every request
     * unless a task passes another item to executeRequest, and always for automatic re-login.
     */
    private final IPCorderDataItem dataItem;
    /**
     * Holds tasks started by login, refresh, the get methods, user buttons and PTZ, so cancelTasks
     * can stop them together.
     */
    private final TaskHolder taskHolder;
    /**
     * Kept apart from taskHolder so remote-access requests can be canceled without stopping
     * anything else.
     */
    private final TaskHolder remoteAccessTaskHolder;
    /**
     * Volatile because background loops and UI-thread callbacks read it while cancelTasks writes
     * it. Nothing in this class resets it, so once set every request method becomes a no-op and
     * every later callback is dropped.
     */
    private volatile boolean canceled;
    /**
     * Queue for step (non-push) PTZ commands, drained by a StepPtzTask.
     */
    private final StepPtzCommandBuffer stepPtzCommandBuffer;
    /**
     * Can be used wherever a StepPtzCommandBuffer is expected, so runPtzCommand handles both
     * buffers through one variable.
     */
    private final PushPtzCommandBuffer pushPtzCommandBuffer;

    /**
     * Initializes a newly created Communicator object so that it represents an IPC.
     *
     * @param sessionDataManager the session data manager holding the current login
     * @param communicatorCallbacks the callback
     * @param dataItem the IPCorder connection data (host, port, credentials)
     */
    public Communicator(SessionDataManager sessionDataManager,
                        ICommunicatorCallbacks communicatorCallbacks,
                        IPCorderDataItem dataItem) {
        this.sessionDataManager = sessionDataManager;
        this.callback = communicatorCallbacks;
        this.dataItem = dataItem;
        taskHolder = new TaskHolder();
        remoteAccessTaskHolder = new TaskHolder();
        canceled = false;
        stepPtzCommandBuffer = new StepPtzCommandBuffer();
        pushPtzCommandBuffer = new PushPtzCommandBuffer();
    }

    /**
     * Method to stop the communication task.
     */
    public synchronized void cancelTasks() {
        // Setting the flag first means tasks that are still running skip their callbacks and stop
        // their PTZ loops even if they are not interrupted.
        canceled = true;
        taskHolder.cancelTasks();
    }

    /**
     * Method to stop the remote_access communication task.
     */
    public synchronized void cancelRemoteAccessTasks() {
        // Leaves canceled false, so ordinary requests, and later remote-access requests, still go
        // through.
        remoteAccessTaskHolder.cancelTasks();
    }

    /**
     * Method to make a remote_access request to IPC using AsyncTask (in separate thread).
     *
     * @param contextPackage optional context package object
     */
    public synchronized void getRemoteAccess(ContextPackage contextPackage) {
        // The optional context package travels inside the RemoteAccess object, and
        // RemoteAccessTask reads it to pick a different target recorder.
        if (!canceled) {
            RemoteAccessTask remoteAccessTask = new RemoteAccessTask();
            remoteAccessTaskHolder.addTask(remoteAccessTask);
            remoteAccessTask.execute(new RemoteAccess(contextPackage));
        }
    }

    /**
     * Method to make a login request to IPC using AsyncTask (in separate thread).
     */
    public synchronized void login() {
        if (!canceled) {
            LoginTask loginTask = new LoginTask();
            // A fresh Login is built from the stored credentials on every call, so changes to
            // dataItem fields take effect at the next login.
            Login login = new Login(dataItem.username, dataItem.password,
                    dataItem.host, dataItem.remoteAccess);
            taskHolder.addTask(loginTask);
            loginTask.execute(login);
        }
    }

    /**
     * Method to make a logout request to IPC using AsyncTask (in separate thread).
     *
     * @param contextPackage optional context package object
     */
    public synchronized void logout(ContextPackage contextPackage) {
        if (!canceled) {
            LogoutTask logoutTask = new LogoutTask();
            String sessionId;
            // A ContextPackageDisconnect carries the session id of the session to close. Without
            // one, the current login's session is used, which requires sessionDataManager to hold
            // a login.
            if (contextPackage != null && contextPackage instanceof ContextPackageDisconnect) {
                sessionId = ((ContextPackageDisconnect) contextPackage).sessionId;
            } else {
                sessionId = sessionDataManager.getLogin().getSessionId();
            }
            // This task is executed without being added to taskHolder, so cancelTasks does not
            // reach it. Its callback is still suppressed by the canceled flag.
            logoutTask.execute(new Logout(sessionId, contextPackage));
        }
    }

    /**
     * Method to make a refresh request to IPC using AsyncTask (in separate thread).
     */
    public synchronized void refresh() {
        if (!canceled) {
            RefreshTask refreshTask = new RefreshTask();
            Refresh refresh = new Refresh();
            taskHolder.addTask(refreshTask);
            refreshTask.execute(refresh);
        }
    }

    /**
     * Method to make a DeviceGet request to IPC using AsyncTask (in separate thread).
     *
     * @param deviceIdList list of device ids
     */
    public synchronized void getDevices(List<String> deviceIdList) {
        if (!canceled) {
            GetDeviceTask getDeviceTask = new GetDeviceTask();
            taskHolder.addTask(getDeviceTask);
            // The id list is passed unchanged into the DeviceGet request.
            getDeviceTask.execute(new DeviceGet(deviceIdList));
        }
    }

    /**
     * Method to make a GroupDeviceGet request to IPC using AsyncTask (in separate thread).
     *
     * @param target name of the sub-recorder
     */
    public synchronized void getGroupDevices(String target) {
        if (!canceled) {
            GetGroupDeviceTask getGroupDeviceTask = new GetGroupDeviceTask();
            taskHolder.addTask(getGroupDeviceTask);
            // The target names the sub-recorder whose devices the GroupDeviceGet request asks for.
            getGroupDeviceTask.execute(new GroupDeviceGet(target));
        }
    }

    /**
     * Method to make a GetRule request to IPC using AsyncTask (in separate thread).
     *
     */
    public synchronized void getRules() {
        if (!canceled) {
            GetRuleTask getRulesTask = new GetRuleTask();
            taskHolder.addTask(getRulesTask);
            getRulesTask.execute(new RuleGet());
        }
    }

    /**
     * Method to make a LayoutGet request to IPC using AsyncTask (in separate thread).
     *
     */
    public synchronized void getLayouts() {
        if (!canceled) {
            GetLayoutTask getLayoutTask = new GetLayoutTask();
            taskHolder.addTask(getLayoutTask);
            getLayoutTask.execute(new LayoutGet());
        }
    }

    /**
     * Method to make a PresetGet request to IPC using AsyncTask (in separate thread).
     *
     * @param deviceId device_id
     */
    public synchronized void getPresets(String deviceId) {
        if (!canceled) {
            GetPresetTask getPresetTask = new GetPresetTask();
            taskHolder.addTask(getPresetTask);
            getPresetTask.execute(new PresetGet(deviceId));
        }
    }

    /**
     * Method to make a UserButton request to IPC using AsyncTask (in separate thread).
     *
     * @param id the user button id
     */
    public synchronized void runUserButtonCommand(Integer id) {
        if (!canceled) {
            UserButtonTask userButtonTask = new UserButtonTask();
            taskHolder.addTask(userButtonTask);
            userButtonTask.execute(new UserButton(id));
        }
    }

    /**
     * Method to make a Ptz request to IPC using pushPtzCommandBuffer or stepPtzCommandBuffer.
     *
     * @param ptzCommandItem the PTZ command item
     */
    public synchronized void runPtzCommand(PtzCommandItem ptzCommandItem) {
        if (!canceled) {
            StepPtzCommandBuffer commandBuffer;
            // Push commands and step commands use separate buffers, so each kind is drained by its
            // own kind of task.
            if (ptzCommandItem.isPushPtz) {
                commandBuffer = pushPtzCommandBuffer;
            } else {
                commandBuffer = stepPtzCommandBuffer;
            }
            // A task is created only when push returns true. Otherwise the item stays in the
            // buffer for the draining task to pop.
            boolean startTask = commandBuffer.push(ptzCommandItem);
            if (startTask) {
                StepPtzTask task;
                if (ptzCommandItem.isPushPtz) {
                    // PushPtzTask extends StepPtzTask, so one variable and one execute() call
                    // without arguments cover both kinds.
                    task = new PushPtzTask();
                } else {
                    task = new StepPtzTask();
                }
                taskHolder.addTask(task);
                task.execute();
            }
        }
    }

    /**
     * Sends the parser's XML request and parses the reply into the same parser. It returns false
     * on a missing error element, a failed automatic re-login, a bad username or password, or any
     * exception. It returns true in every other case, including error codes it does not handle, so
     * callers read the parser's error to learn the outcome. A null dataItem selects this
     * communicator's own host and port.
     */
    private Boolean executeRequest(ResponseParser parser, Connection connection,
                                   IPCorderDataItem dataItem) {
        try {
            URL url;
            if (dataItem == null) {
                // The endpoint is always the /xml path over plain http on the configured port.
                url = new URL("http", this.dataItem.host, this.dataItem.port, "/xml");
            } else {
                url = new URL("http", dataItem.host, dataItem.port, "/xml");
            }
            int numberOfTries;
            // Login gets a single try, so the automatic re-login below can never start another
            // re-login from inside itself.
            if (parser instanceof Login) {
                numberOfTries = 1;
            } else {
                numberOfTries = 2; // one retry after an automatic re-login
            }
            for (int i = 0; i < numberOfTries; i++) {
                // Blocks the calling thread. I/O or parse failures thrown here are caught below
                // and turn into false.
                String xmlResponse = connection.getResponseForRequest(url, parser.getXmlRequest());
                parser.parse(xmlResponse);
                // Every reply is expected to carry an error element, including a success code, so
                // without one the outcome cannot be known.
                if (parser.getError() == null) {
                    Messenger.warning("Communicator:executeRequest", "Failed to parse an " +
                            "error element in the xml response.");
                    return false;
                }
                // Example for a DeviceGet: with i=0 the reply is not authorized, a synchronous
                // login succeeds and is stored, then with i=1 the same request is sent again. If
                // that reply is still not authorized, it logs in once more and the loop ends with
                // true.
                if (parser.getError().code == ResponseParser.ErrorCode.notAuthorized.getCode()) {
                    // Re-logging in cannot help a Login or Logout, so the loop stops and the
                    // parser keeps the not-authorized error.
                    if (parser instanceof Login || parser instanceof Logout) {
                        Messenger.warning("Communicator:executeRequest",
                                "Not authorized error during Login or Logout request.");
                        break;
                    } else {
                        // Execute automatically a (user request not needed) Login request
                        Messenger.warning("Communicator:executeRequest",
                                "Not authorized error, executing Login request.");
                        // Log in synchronously on the current thread before retrying
                        LoginSyncTask loginSynctask = new LoginSyncTask();
                        Login login = new Login(this.dataItem.username, this.dataItem.password,
                                this.dataItem.host, this.dataItem.remoteAccess);
                        loginSynctask.run(login);
                        // If the re-login itself fails, the original request is not retried and
                        // the stored login is left unchanged.
                        if (login.isError()) {
                            return false;
                        }
                        // The new login is stored before the retry so later requests, such as PTZ
                        // commands that read the session id, use the new session.
                        sessionDataManager.setLogin(login);
                        // A Refresh is not retried after re-login. It returns true, and its parser
                        // still holds the not-authorized error.
                        if (parser instanceof Refresh) {
                            Messenger.warning("Communicator:executeRequest", "Not" +
                                    " authorized error during Refresh request.");
                            break;
                        }
                    }
                } else if (parser.getError().code ==
                        ResponseParser.ErrorCode.badUsernameOrPassword.getCode()) {
                    return false;
                } else {
                    // Any other code, including success, ends the loop with true.
                    break;
                }
            }
        } catch (MalformedURLException e) {
            Messenger.error("Communicator:executeRequest", "Malformed URL: " + e.getMessage());
            return false;
        } catch (XmlPullParserException e) {
            Messenger.error("Communicator:executeRequest", "Xml pull parser: " + e.getMessage());
            return false;
        } catch (IOException e) {
            Messenger.error("Communicator:executeRequest", "I/O: " + e.getMessage());
            return false;
        }
        return true;
    }

    protected class PushPtzTask extends StepPtzTask {
        /**
         * Delays in milliseconds between sending a push command and popping the next one.
         */
        private final int SMALL_STEP_DELAY = 300;
        private final int LARGE_STEP_DELAY = 1200;

        @Override
        protected Void doInBackground(Void... params) {
            Messenger.info("Communicator", "PushPtzTask");
            int time = SMALL_STEP_DELAY; // 300 ms
            // The stop item is taken from the command itself, so each push command carries its own
            // matching stop.
            PtzCommandItem commandItem = pushPtzCommandBuffer.pop();
            PtzCommandItem stopCommandItem = null;
            if (commandItem.pushPtzStopCommandItem != null) {
                stopCommandItem = commandItem.pushPtzStopCommandItem;
            }
            while (commandItem != null && !canceled) {
                sendCommand(sessionDataManager.getLogin().getSessionId(), commandItem);
                sleep(time);
                // Each wait is reset to the short delay unless the next command repeats the
                // current one.
                time = SMALL_STEP_DELAY;
                PtzCommandItem nextCommandItem = pushPtzCommandBuffer.pop();
                if (stopCommandItem != null) {
                    // The stop is sent when the movement changes or the buffer is empty, and it
                    // goes before the next command.
                    if (nextCommandItem == null || !commandItem.isTheSame(nextCommandItem)) {
                        sendCommand(sessionDataManager.getLogin().getSessionId(), stopCommandItem);
                    } else {
                        time = LARGE_STEP_DELAY; // 1.2s
                    }
                }
                if (nextCommandItem != null) {
                    commandItem = nextCommandItem;
                } else {
                    // Popping again after an empty pop catches a command pushed while the stop was
                    // being sent.
                    commandItem = pushPtzCommandBuffer.pop();
                }
                // The stop item always follows the new current command and never carries over from
                // the previous one.
                stopCommandItem = null;
                if (commandItem != null && commandItem.pushPtzStopCommandItem != null) {
                    stopCommandItem = commandItem.pushPtzStopCommandItem;
                }
            }
            Messenger.info("Communicator:PushPtzTask", "PushPtzTask finished.");
            return null;
        }

        /**
         * An interrupt only cuts the current delay short. The loop still ends through the canceled
         * flag or an empty buffer.
         */
        private void sleep(int time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        /**
         * Uses a new Connection and Ptz per command and reads the session id at send time, so a
         * re-login during the loop is picked up by the next command.
         */
        private void sendCommand(String sessionId, PtzCommandItem item) {
            Connection connection = new Connection(false);
            Ptz ptz = new Ptz();
            ptz.setRequest(XMLRequest.getPtzCommand(sessionDataManager.getLogin().getSessionId(),
                    item.deviceId, item.command, item.paramName, item.param));
            if (!executeRequest(ptz, connection, null)) {
                Messenger.info("Communicator:PushPtzTask", "Push PTZ request failed.");
            }
            // Published whether the request succeeded or not, so the callback gets the Ptz with
            // its parsed error.
            publishProgress(ptz);
        }
    }

    /**
     * Drains stepPtzCommandBuffer, sending one command at a time in the order they were popped.
     * Each send blocks until its reply is parsed, so commands never overlap within one task.
     */
    protected class StepPtzTask extends AsyncTask<Void, Ptz, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Messenger.info("Communicator", "StepPtzTask");
            PtzCommandItem commandItem = stepPtzCommandBuffer.pop();
            Ptz ptz;
            Connection connection;
            while (commandItem != null && !canceled) {
                connection = new Connection(false);
                ptz = new Ptz();
                ptz.setRequest(XMLRequest.getPtzCommand(sessionDataManager.getLogin().getSessionId(),
                        commandItem.deviceId, commandItem.command, commandItem.paramName,
                        commandItem.param));
                if (!executeRequest(ptz, connection, null)) {
                    Messenger.info("Communicator:StepPtzTask", "Step PTZ request failed.");
                }
                publishProgress(ptz);
                commandItem = stepPtzCommandBuffer.pop();
            }
            Messenger.info("Communicator:StepPtzTask", "StepPtzTask finished.");
            return null;
        }

        @Override
        protected void onProgressUpdate(Ptz... values) {
            if (!canceled) {
                callback.onPtzCommandExecuted(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!canceled) {
                taskHolder.removeTask(this);
            }
        }
    }

    protected class GetPresetTask extends AsyncTask<PresetGet, Void, PresetGet> {
        @Override
        protected PresetGet doInBackground(PresetGet... presetGet) {
            Messenger.info("Communicator", "GetPresetTask");
            Connection connection = new Connection(false);
            if (!executeRequest(presetGet[0], connection, null)) {
                Messenger.info("Communicator:GetPresetTask", "Get presets request failed.");
            } else {
                Messenger.info("Communicator:GetPresetTask", "PresetGet request succeeded.");
            }
            return presetGet[0];
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(PresetGet result) {
            if (!canceled) {
                taskHolder.removeTask(this);
                callback.onGotPresets(result);
            }
        }
    }

    protected class UserButtonTask extends AsyncTask<UserButton, Void, UserButton> {
        @Override
        protected UserButton doInBackground(UserButton... userButton) {
            Messenger.info("Communicator", "UserButtonTask");
            Connection connection = new Connection(false);
            if (!executeRequest(userButton[0], connection, null)) {
                Messenger.info("Communicator:UserButtonTask", "User buttons request failed.");
            } else {
                Messenger.info("Communicator:UserButtonTask", "UserButton request succeeded.");
            }
            return userButton[0];
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(UserButton result) {
            if (!canceled) {
                taskHolder.removeTask(this);
                callback.onUserButtonTriggered(result);
            }
        }
    }

    protected class GetLayoutTask extends AsyncTask<LayoutGet, Void, LayoutGet> {
        @Override
        protected LayoutGet doInBackground(LayoutGet... layoutGet) {
            Messenger.info("Communicator", "GetLayoutTask");
            Connection connection = new Connection(false);
            if (!executeRequest(layoutGet[0], connection, null)) {
                Messenger.info("Communicator:GetLayoutTask", "LayoutGet request failed.");
            } else {
                Messenger.info("Communicator:GetLayoutTask", "LayoutGet request succeeded.");
            }
            return layoutGet[0];
        }

        @Override
        protected void onProgressUpdate(Void... status) {

        }

        @Override
        protected void onPostExecute(LayoutGet result) {
            if (!canceled) {
                taskHolder.removeTask(this);
                callback.onGotLayouts(result);
            }
        }
    }

    protected class GetRuleTask extends AsyncTask<RuleGet, Void, RuleGet> {
        @Override
        protected RuleGet doInBackground(RuleGet... ruleGet) {
            Messenger.info("Communicator", "GetRuleTask");
            Connection connection = new Connection(false);
            if (!executeRequest(ruleGet[0], connection, null)) {
                Messenger.info("Communicator:GetRuleTask", "Get rules request failed.");
            } else {
                Messenger.info("Communicator:GetRuleTask", "Get rules request succeeded.");
            }
            return ruleGet[0];
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(RuleGet result) {
            if (!canceled) {
                taskHolder.removeTask(this);
                callback.onGotRules(result);
            }
        }
    }

    protected class GetGroupDeviceTask extends AsyncTask<GroupDeviceGet, Void, GroupDeviceGet> {
        @Override
        protected GroupDeviceGet doInBackground(GroupDeviceGet... groupDeviceGet) {
            Messenger.info("Communicator", "GetGroupDeviceTask");
            Connection connection = new Connection(false);
            if (!executeRequest(groupDeviceGet[0], connection, null)) {
                Messenger.info("Communicator:GetGroupDeviceTask", "GroupDeviceGet request " +
                        "failed.");
            } else {
                Messenger.info("Communicator:GetGroupDeviceTask", "GroupDeviceGet request " +
                        "succeeded.");
            }
            return groupDeviceGet[0];
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(GroupDeviceGet result) {
            if (!canceled) {
                taskHolder.removeTask(this);
                callback.onGotGroupDevices(result);
            }
        }
    }

    protected class GetDeviceTask extends AsyncTask<DeviceGet, Void, DeviceGet> {
        @Override
        protected DeviceGet doInBackground(DeviceGet... deviceGet) {
            Messenger.info("Communicator", "GetDeviceTask");
            Connection connection = new Connection(false);
            if (!executeRequest(deviceGet[0], connection, null)) {
                Messenger.info("Communicator:GetDeviceTask", "DeviceGet request failed.");
            } else {
                Messenger.info("Communicator:GetDeviceTask", "DeviceGet request succeeded.");
            }
            return deviceGet[0];
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(DeviceGet result) {
            if (!canceled) {
                taskHolder.removeTask(this);
                callback.onGotDevices(result);
            }
        }
    }

    protected class RefreshTask extends AsyncTask<Refresh, Void, Refresh> {
        @Override
        protected Refresh doInBackground(Refresh... refresh) {
            Messenger.info("Communicator", "RefreshTask");
            Connection connection = new Connection(false);
            if (!executeRequest(refresh[0], connection, null)) {
                Messenger.info("Communicator:RefreshTask", "Refresh request failed.");
            } else {
                Messenger.info("Communicator:RefreshTask", "Refresh request succeeded.");
            }
            return refresh[0];
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Refresh result) {
            if (!canceled) {
                taskHolder.removeTask(this);
                callback.onRefresh(result);
            }
        }
    }

    protected class LogoutTask extends AsyncTask<Logout, Void, Logout> {
        @Override
        protected Logout doInBackground(Logout... logout) {
            Messenger.info("Communicator", "LogoutTask");
            Connection connection = new Connection(false);
            // A ContextPackageDataItem redirects the logout to another recorder's host and port.
            // Otherwise this communicator's own recorder is used.
            IPCorderDataItem dataItem = null;
            if (logout[0].getContextPackage() != null &&
                    logout[0].getContextPackage() instanceof ContextPackageDataItem) {
                dataItem = ((ContextPackageDataItem) logout[0].getContextPackage()).dataItem;
            }
            // A not-authorized reply to Logout still counts as success here, since executeRequest
            // breaks without retrying.
            if (!executeRequest(logout[0], connection, dataItem)) {
                Messenger.info("Communicator:LogoutTask", "Logout request failed.");
            } else {
                Messenger.info("Communicator:LogoutTask", "Logout request succeeded.");
            }
            return logout[0];
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Logout result) {
            if (!canceled) {
                taskHolder.removeTask(this);
                callback.onLoggedOut(result);
            }
        }
    }

    protected class LoginTask extends AsyncTask<Login, Void, Login> {
        @Override
        protected Login doInBackground(Login... login) {
            // Uses the same login routine as the automatic re-login in executeRequest. This path
            // does not store the result in sessionDataManager.
            return new LoginSyncTask().run(login[0]);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Login result) {
            // When canceled, the login result is dropped and the task stays in taskHolder.
            if (!canceled) {
                taskHolder.removeTask(this);
                callback.onLoggedIn(result);
            }
        }
    }

    protected class RemoteAccessTask extends AsyncTask<RemoteAccess, Void, RemoteAccess> {
        @Override
        protected RemoteAccess doInBackground(RemoteAccess... remoteAccess) {
            Messenger.info("Communicator", "RemoteAccess");
            Connection connection = new Connection(false);
            // A ContextPackageDataItem points the request at another recorder's host and port.
            // Re-login still uses this communicator's own credentials.
            IPCorderDataItem dataItem = null;
            if (remoteAccess[0].getContextPackage() != null &&
                    remoteAccess[0].getContextPackage() instanceof ContextPackageDataItem) {
                dataItem = ((ContextPackageDataItem) remoteAccess[0].getContextPackage()).dataItem;
            }
            if (!executeRequest(remoteAccess[0], connection, dataItem)) {
                Messenger.info("Communicator:RemoteAccessTask", "Remote access request failed.");
            } else {
                Messenger.info("Communicator:RemoteAccessTask", "Remote access request succeeded.");
            }
            return remoteAccess[0];
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(RemoteAccess result) {
            if (!canceled) {
                // Removed from remoteAccessTaskHolder, not taskHolder, which matches where
                // getRemoteAccess registered it.
                remoteAccessTaskHolder.removeTask(this);
                callback.onGotRemoteAccess(result);
            }
        }
    }

    /**
     * Runs a login on the calling thread. LoginTask calls it from its background thread, and
     * executeRequest calls it from whichever task thread hit the not-authorized error.
     */
    protected class LoginSyncTask {
        private Login run(Login login) {
            Messenger.info("Communicator", "LoginSyncTask");
            Connection connection = new Connection(false);
            // A Login gets one try and is never re-logged, so this call cannot recurse. The
            // returned Login holds its error on failure.
            if (!executeRequest(login, connection, null)) {
                Messenger.info("Communicator:LoginSyncTask", "Login request failed.");
            } else {
                Messenger.info("Communicator:LoginSyncTask", "Login request succeeded.");
            }
            return login;
        }
    }
}

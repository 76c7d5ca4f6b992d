/*
 * Builds one CameraConfigHolder per device in the session's device list. Each one combines the
 * device's PTZ, bitmap, names and stream URLs with the codec, stream and presence preferences that
 * the camera database holds for the current layout. The list keeps device order, so get(i) returns
 * the config of the i-th device as of the last populateConfig. get and populateConfig synchronize
 * on this object. saveState and restoreState move the whole list through a Bundle as a
 * Serializable.
 */
package com.elsanor.koukaamdroid.sessiondatamanager.dataholders;

import android.os.Bundle;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.Koukaamdroid;
import com.elsanor.koukaamdroid.assets.InitBitmapAssets;
import com.elsanor.koukaamdroid.cameraconfig.CameraConfigHolder;
import com.elsanor.koukaamdroid.cameraconfig.CameraControl;
import com.elsanor.koukaamdroid.cameraconfig.CameraFrame;
import com.elsanor.koukaamdroid.cameraconfig.CameraInfo;
import com.elsanor.koukaamdroid.cameraconfig.CameraPreference;
import com.elsanor.koukaamdroid.cameraconfig.CameraStreams;
import com.elsanor.koukaamdroid.common.ISaveState;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.JpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.MjpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.RtspStreamInfo;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.dataconfig.CameraDataItem;

import java.util.ArrayList;
import java.util.List;

public class ConfigDataHolder implements ISaveState {

    /**
     * Bundle key for the serialized list.
     */
    private static final String CAMERA_CONFIG_HOLDER = "camera_config_holder";

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------
    private ArrayList<CameraConfigHolder> list = new ArrayList<CameraConfigHolder>();


    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    /**
     * Returns camera configuration at the given position
     *
     * @return camera configuration
     */
    public synchronized CameraConfigHolder get(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list, which is empty until a
        // populateConfig runs with devices ready or a state is restored.
        return list.get(position);
    }

    /**
     * Rebuilds the camera configurations from the current device list and the stored camera data.
     */
    public synchronized void populateConfig() {
        // When devices are not ready, the previous configs stay as they are.
        if (IPCorderHome.getSessionDataManager().isDeviceReady()) {
            // The list is rebuilt from scratch, so its indexes always match the current device
            // list.
            list.clear();

            List<ResponseParser.DeviceItem> deviceList = IPCorderHome.getSessionDataManager().getDevices().getDeviceList();
            for (int i = 0; i < deviceList.size(); i++) {
                CameraConfigHolder config = new CameraConfigHolder();

                config.cameraControl = new CameraControl(deviceList.get(i).ptz);
                // Uses the device-specific bitmap from InitBitmapAssets.
                config.cameraFrame = new CameraFrame(InitBitmapAssets.getCamera(deviceList.get(i)), 0);
                config.cameraInfo = new CameraInfo(deviceList.get(i).name, deviceList.get(i).description, deviceList.get(i).parentDeviceDescription);

                // Obtaining stored camera data from the database.
                CameraDataItem dbInfo = Koukaamdroid.getDatabaseManager(null).getCameraDatabaseManager().
                        getCamera(IPCorderHome.getSessionDataManager().getLayoutManager().getLayoutId(), deviceList.get(i).name);

                // Setting up camera preference
                CameraPreference.ECodec codec = dbInfo != null ? dbInfo.codec : CameraPreference.ECodec.AUTO;
                // With no stored entry, codec and presence fall back to AUTO.
                CameraPreference.EPresence presence = dbInfo != null ? dbInfo.presence : CameraPreference.EPresence.AUTO;

                // Only cameras can be present
                presence = deviceList.get(i).deviceType != ResponseParser.EDeviceType.CAMERA ? CameraPreference.EPresence.NO : presence;
                // A null stream means no stream was stored for this camera.
                String stream = dbInfo != null ? dbInfo.stream : null;
                config.cameraPreference = new CameraPreference(codec, stream, presence);

                config.cameraStreams = new CameraStreams();

                for (int j = 0; j < deviceList.get(i).streams.size(); j++) {
                    ResponseParser.StreamItem stItem = deviceList.get(i).streams.get(j);
                    // Streams with no type are skipped, since none of the checks below could
                    // classify them.
                    if (stItem.streamType == null) continue;

                    // The three checks are separate ifs rather than else-ifs, so a stream type
                    // that reports more than one kind is added to each matching list.
                    if (stItem.streamType.isJpeg()) {
                        JpegStreamInfo jpegInfo = new JpegStreamInfo(stItem.getUrl(), stItem.credentials, stItem.resolution);
                        config.cameraStreams.jpegStreams.add(jpegInfo);
                    }
                    if (stItem.streamType.isMjpeg()) {
                        MjpegStreamInfo mjpegInfo = new MjpegStreamInfo(stItem.getUrl(), stItem.credentials, stItem.resolution);
                        config.cameraStreams.mjpegStreams.add(mjpegInfo);

                    }
                    if (stItem.streamType.isRtsp()) {
                        // RTSP entries carry only the URL and resolution, without credentials.
                        RtspStreamInfo rtspInfo = new RtspStreamInfo(stItem.getUrl(), stItem.resolution);
                        config.cameraStreams.rtspStreams.add(rtspInfo);
                    }
                }

                // Populating data
                list.add(config);
            }
        }

    }

    @Override
    public void saveState(Bundle outState) {
        // The list is always written, even when empty.
        outState.putSerializable(CAMERA_CONFIG_HOLDER, list);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void restoreState(Bundle inState) {

        ArrayList<CameraConfigHolder> restoredList = (ArrayList<CameraConfigHolder>) inState.getSerializable(CAMERA_CONFIG_HOLDER);
        // A missing key leaves the current list in place.
        if (restoredList != null) {
            list = restoredList;
        }
    }
}

/*
 * Against the Robolectric application's database, checks that a camera setting stored for layout 4
 * can still be read after layout 5 is deleted. destroy closes the manager at the end.
 */
package com.elsanor.koukaamdroid.sessiondatamanager.databasemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elsanor.koukaamdroid.cameraconfig.CameraPreference;
import com.elsanor.koukaamdroid.dataconfig.CameraDataItem;

/** The camera settings' write-back cache over the app's database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	@Test
	public void deletingAnotherLayoutKeepsPendingCameraChanges() {
		DatabaseManager manager = new DatabaseManager(RuntimeEnvironment.getApplication(), 1);
		CameraDatabaseManager cameras = manager.getCameraDatabaseManager();
		cameras.setCamera(4, new CameraDataItem("cam1", CameraPreference.ECodec.AUTO, "sd", CameraPreference.EPresence.YES));
		cameras.deleteLayout(5);
		assertEquals("sd", cameras.getCamera(4, "cam1").stream);
		manager.destroy();
	}
}

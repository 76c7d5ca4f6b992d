/*
 * Offers one stream for a camera list row by selecting the best-fitting JPEG and MJPEG streams for
 * the render size and keeping the JPEG one unless the MJPEG one is large enough yet much smaller.
 * Render width, height and transformer are read and replaced under this object's lock, so both
 * selections see the same values.
 */
package com.elsanor.koukaamdroid.cameralist;

import com.elsanor.koukaamdroid.IPCorderList;
import com.elsanor.koukaamdroid.cameraconfig.CameraStreams;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.JpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.JpegStreamInfoBase;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.MjpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;
import com.elsanor.koukaamdroid.commonplayer.streamselection.IRenderSizeTransformer;
import com.elsanor.koukaamdroid.commonplayer.streamselection.ISortedStreamsProvider;
import com.elsanor.koukaamdroid.commonplayer.streamselection.StreamSelection;

public class CameraListSortedStreams implements ISortedStreamsProvider
{
	private CameraStreams cameraStreams;
	private int renderWidth;
	private int renderHeight;
	private IRenderSizeTransformer sizeTransformer;

	public CameraListSortedStreams(CameraStreams cameraStreams, int renderWidth, int renderHeight, IRenderSizeTransformer sizeTransformer)
	{
		this.cameraStreams = cameraStreams;
		this.renderWidth = renderWidth;
		this.renderHeight = renderHeight;
		this.sizeTransformer = sizeTransformer;
	}

	@Override
	public int getStreamsNum()
	{
		// Only one stream is offered, so getStream ignores its position.
		return 1;
	}

	@Override
	public StreamInfoBase getStream(int position)
	{
		JpegStreamInfo jpegStreamInfo;
		JpegStreamInfoBase jpegStreamInfoBase;
		MjpegStreamInfo mjpegStreamInfo;
		synchronized (this)
		{
			// The results are cast, so the jpeg list must yield JpegStreamInfo and the mjpeg list
			// MjpegStreamInfo, or null; the aspect ratio comes from the auto-resolution
			// preference.
			jpegStreamInfo = (JpegStreamInfo) StreamSelection.selectStream(cameraStreams.jpegStreams, renderWidth, renderHeight, sizeTransformer,
					IPCorderList.getPreferencesDataHolder().autoResolution.getRatio());
			jpegStreamInfoBase = jpegStreamInfo;
			mjpegStreamInfo = (MjpegStreamInfo) StreamSelection.selectStream(cameraStreams.mjpegStreams, renderWidth, renderHeight, sizeTransformer,
					IPCorderList.getPreferencesDataHolder().autoResolution.getRatio());
		}
		if (mjpegStreamInfo != null)
		{
			// With no JPEG stream the MJPEG one is used as is; with neither, null is returned.
			if (jpegStreamInfoBase == null)
			{
				jpegStreamInfoBase = mjpegStreamInfo;
			}
			else
			{
				// Prefer MJPEG if it still covers the render size but has less than half the JPEG resolution
				if (!mjpegStreamInfo.resolutionItem.unknown && !jpegStreamInfo.resolutionItem.unknown //
						&& mjpegStreamInfo.resolutionItem.height > renderHeight * 0.8 && mjpegStreamInfo.resolutionItem.height * 2 < jpegStreamInfo.resolutionItem.height//
						&& mjpegStreamInfo.resolutionItem.width > renderWidth * 0.8 && mjpegStreamInfo.resolutionItem.width * 2 < jpegStreamInfo.resolutionItem.width)
				{
					// Example: render 640x480, MJPEG 640x480 and JPEG 1920x1080 give 480 > 384,
					// 960 < 1080, 640 > 512 and 1280 < 1920, so MJPEG wins; a 1280x720 JPEG fails
					// 960 < 720 and is kept.
					jpegStreamInfoBase = mjpegStreamInfo;
				}
			}
		}
		return jpegStreamInfoBase;
	}

	@Override
	public void setRenderRect(int renderWidth, int renderHeight, IRenderSizeTransformer sizeTransformer)
	{
		synchronized (this)
		{
			this.renderWidth = renderWidth;
			this.renderHeight = renderHeight;
			this.sizeTransformer = sizeTransformer;
		}
	}

}

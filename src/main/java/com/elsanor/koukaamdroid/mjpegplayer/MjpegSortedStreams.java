package com.elsanor.koukaamdroid.mjpegplayer;

import com.elsanor.koukaamdroid.IPCorderList;
import com.elsanor.koukaamdroid.cameraconfig.CameraPreference;
import com.elsanor.koukaamdroid.cameraconfig.CameraStreams;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.JpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.MjpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.RtspStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;
import com.elsanor.koukaamdroid.commonplayer.streamselection.IRenderSizeTransformer;
import com.elsanor.koukaamdroid.commonplayer.streamselection.ISortedStreamsProvider;
import com.elsanor.koukaamdroid.commonplayer.streamselection.StreamSelection;

/**
 * Chooses a JPEG or MJPEG stream for the MJPEG player. RTSP streams are never chosen
 * automatically, and a forced RTSP stream is ignored.
 */
public class MjpegSortedStreams implements ISortedStreamsProvider
{
	/** resource descriptors */
	private CameraStreams cameraStreams;

	/** manual preferences */
	private CameraPreference cameraStreamPreference;

	/** currently active render width */
	private int renderWidth;

	/** currently active render height */
	private int renderHeight;

	/** size transformer - transforms actual render size to desired size */
	private IRenderSizeTransformer sizeTransformer;

	public MjpegSortedStreams(CameraStreams cameraStreams, CameraPreference cameraStreamPreference)
	{
		this.cameraStreams = cameraStreams;
		this.cameraStreamPreference = cameraStreamPreference;
	}

	@Override
	public int getStreamsNum()
	{
		// MJPEG can use both MJPEG and JPEG
		return cameraStreams.jpegStreams.size() + cameraStreams.mjpegStreams.size();
	}

	/**
	 * A forced stream skips the render-size check. If the forced id finds no stream, the null
	 * result is returned as is, with no automatic choice.
	 */
	@Override
	public StreamInfoBase getStream(int serverId)
	{
		StreamInfoBase streamInfo;

		if(cameraStreamPreference.forcedStreamDbId != null)
		{
			// a forced stream is used unless it is an RTSP stream
			streamInfo = cameraStreams.getStreamFromDbId(cameraStreamPreference.forcedStreamDbId);

			if(!(streamInfo instanceof RtspStreamInfo))
				return streamInfo;
		}

		JpegStreamInfo	autoJpegStreamInfo;
		MjpegStreamInfo	autoMjpegStreamInfo;

		// obtain the streams best fitting the current render size
		synchronized (this)
		{
			// check the rectangle size first
			if(renderWidth == 0 || renderHeight == 0)
				return null;

			// select stream according to ViewSize
			autoJpegStreamInfo = (JpegStreamInfo) StreamSelection.selectStream(cameraStreams.jpegStreams,
					renderWidth, renderHeight, sizeTransformer, IPCorderList.getPreferencesDataHolder().autoResolution.getRatio());

			autoMjpegStreamInfo = (MjpegStreamInfo) StreamSelection.selectStream(cameraStreams.mjpegStreams,
					renderWidth, renderHeight, sizeTransformer, IPCorderList.getPreferencesDataHolder().autoResolution.getRatio());

			streamInfo = autoJpegStreamInfo;
		}


		// MJPEG wins whenever no JPEG stream fits or its resolution is unknown.
		if (autoMjpegStreamInfo != null)
		{
			// With no codec preference, JPEG is kept only if, in both dimensions, it covers more
			// than 80% of the render size and MJPEG is more than twice as big. Example: render
			// 1000x800 at ratio 1, JPEG 900x700, MJPEG 2000x1600: 700 > 640, 1400 < 1600, 900 >
			// 800 and 1800 < 2000, so JPEG stays.
			if (autoJpegStreamInfo != null && !autoJpegStreamInfo.resolutionItem.unknown)
			{
				// user manually set JPEG, keep the JPEG stream
				if (cameraStreamPreference.codec == CameraPreference.ECodec.JPEG)
					;
				// check if this is manually set and set mjpeg
				else if (cameraStreamPreference.codec == CameraPreference.ECodec.MJPEG)
					streamInfo = autoMjpegStreamInfo;
				else
				{
					// Auto for codec selection
					int ratio = IPCorderList.getPreferencesDataHolder().autoResolution.getRatio();

					// keep the JPEG stream only if it covers more than 80% of the render size and
					// the MJPEG stream is more than 2 times bigger in both dimensions, otherwise choose MJPEG
					if(!((autoJpegStreamInfo.resolutionItem.height * ratio > renderHeight * 0.8) &&
								(autoJpegStreamInfo.resolutionItem.height * 2 < autoMjpegStreamInfo.resolutionItem.height)) ||
							!((autoJpegStreamInfo.resolutionItem.width * ratio > renderWidth * 0.8) &&
									(autoJpegStreamInfo.resolutionItem.width * 2 < autoMjpegStreamInfo.resolutionItem.width)))
								streamInfo = autoMjpegStreamInfo;
				}
			}
			else
				streamInfo = autoMjpegStreamInfo;
		}

		return streamInfo;
	}

	/**
	 * Synchronized with getStream so a selection never mixes the old width with the new height.
	 */
	@Override
	public void setRenderRect(int viewWidth, int viewHeight, IRenderSizeTransformer sizeTransformer)
	{
		synchronized (this)
		{
			this.renderWidth = viewWidth;
			this.renderHeight = viewHeight;
			this.sizeTransformer = sizeTransformer;
		}
	}

}

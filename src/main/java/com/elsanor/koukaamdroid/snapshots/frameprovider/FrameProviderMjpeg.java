package com.elsanor.koukaamdroid.snapshots.frameprovider;

import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.MjpegStreamInfo;
import com.elsanor.koukaamdroid.mjpegplayer.MjpegInputStream;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus.EStatus;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This frame provider may call init() from run(), so both are executed in the same thread. 
 * Therefore no data lock is needed.  
 *
 */

public class FrameProviderMjpeg extends FrameProvider 
{

	public FrameProviderMjpeg(IFrameProviderListener callback, MjpegStreamInfo streamInfo)
	{
		super(callback); 
		this.streamInfo = streamInfo;
		mStream = null; //Important since this item can not be created on the main thread.
		status = null;
	}
	
	@Override
	public void init()
	{
		// Opens the stream. On success mStream is set; otherwise it stays null and status may hold
		// the reason, which run() reports.
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used. 
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  
		
		
		//Exception is not possible, so httpClient is valid all the time.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		
		//Add authentification info, if there is any.
		if ((streamInfo.credentials != null) && (streamInfo.credentials.username != null))
		{
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(streamInfo.credentials.username, streamInfo.credentials.password);
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), credentials);
		}
		
		// Get Mjpeg headers and their payload from a DefaultHttpClient request.
		try 
		{
			HttpGet request = new HttpGet(URI.create(streamInfo.url));
			boolean digestAuth = true;
			// At most two requests: the second has a Basic header added after a 401. If the second
			// also gets a 401, status becomes UNAUTHORIZED and the loop ends.
			for (int tryNum = 1; tryNum <= 2; tryNum++) //We try at most two times to connect. 
			{
				HttpResponse res = httpClient.execute(request);
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				{
					// digestAuth is cleared after the header is added, so it is added only once.
					if ((digestAuth == true) && (streamInfo.credentials != null) && (streamInfo.credentials.username != null))
					{
						//If there was a digest authentication then try to use basic http authentication.  
						Header basicAuthentificationHeader = 
								BasicScheme.authenticate(new UsernamePasswordCredentials(streamInfo.credentials.username, streamInfo.credentials.password), "US-ASCII", false);
						request.addHeader(basicAuthentificationHeader);
						digestAuth = false;
						Messenger.warning("FrameProviderMjpeg:init", "Unauthorized error. Will try the basic http authentication.");
					}
					else
					{
						//Basic http authentication has already been tried or there are no credentials.
						status = EStatus.UNAUTHORIZED;
					}
				}
				else if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					// The stream stays open; each run() reads one frame from it until finish()
					// closes it.
					mStream = new MjpegInputStream(res.getEntity().getContent());
					return;
				}
				else
				{
					Messenger.warning("FrameProviderMjpeg:init", "Http request error: " + res.getStatusLine());
					// status is left unchanged, so run() reports any earlier failure it still
					// holds, or CONNECTION if none.
					return;
				}
			}
		}
		catch(OutOfMemoryError e)
		{
			Messenger.error("FrameProviderMjpeg:run", "Out of memory: " + e.getMessage());
			status = EStatus.OOM;
		}
		catch (ClientProtocolException e) 
		{
			Messenger.error("FrameProviderMjpeg:init", "Client protocol: " + e.getMessage());
			status = EStatus.ERROR;
		} 
		catch (IOException e) 
		{
			Messenger.warning("FrameProviderMjpeg:init", "I/O error: " + e.getMessage()); //Connection can drop due to expired time.
			status = EStatus.CONNECTION;
		}         	
		finally
		{
			// Without an open stream the client is not used again, so its connections are closed.
			if (mStream == null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public void finish()
	{
		// Safe to call repeatedly. mStream is null afterwards, so the next run() reconnects
		// through init().
		if (mStream != null)
		{
			try
			{
				mStream.close();
			} 
			catch (IOException e) 
			{
				Messenger.error("FrameProviderMjpeg:finish", "Failed to close the stream. " + e.getMessage());
			}	
			mStream = null;
		}
	}
	
	@Override
	public void run()
	{
		try
		{
			// Connects lazily on the worker thread: on the first run and after an error closed the
			// stream.
			if (mStream == null)
			{
				init();
				
				if (mStream == null)
				{
					if (status != null)
					{
						reportProblem(status);
					}
					else
					{
						reportProblem(EStatus.CONNECTION);
					}
					onFail();
					return;
				}
			}
			else
			{
				// An open stream means earlier failures no longer apply.
				status = null;
			}
				
			onSuccess(mStream.readMjpegFrame());
		} 
		catch (OutOfMemoryError e)
		{
			Messenger.error("FrameProviderMjpeg:run", "Out of memory. Unable to create a frame from a data stream. " + e.getMessage());
			reportProblem(EStatus.OOM);
			onFail(); 
			// Closing here makes the next run() reconnect instead of reading from a broken stream.
			finish(); //Release the stream
		}
		catch (Exception e)
		{ 
			Messenger.error("FrameProviderMjpeg:run", "Failed to create a frame from a data stream. " + e.getMessage() + ", " + e.toString());
			reportProblem(EStatus.ERROR);
			onFail(); 
			finish(); //Release the stream.
		}
	}

	MjpegStreamInfo streamInfo;
	private MjpegInputStream mStream;
	private EStatus status;
}

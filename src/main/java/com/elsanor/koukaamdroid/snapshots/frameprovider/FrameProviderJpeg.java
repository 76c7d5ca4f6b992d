package com.elsanor.koukaamdroid.snapshots.frameprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elsanor.koukaamdroid.common.FlushedInputStream;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.JpegStreamInfo;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus.EStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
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
 * Fetches one JPEG per run() with a plain HTTP GET on the same client and request.
 */
public class FrameProviderJpeg extends FrameProvider
{
	public FrameProviderJpeg(IFrameProviderListener callback, JpegStreamInfo dataItem)
	{
		super(callback);
		this.dataItem = dataItem;
		this.basicAuthentificationHeader = null;
	}

	/**
	 * Must be called before run(); it creates the client and request that run() uses.
	 */
	@Override
	public void init() 
	{
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used. 
		int timeoutConnection = 5000;
		// Both limits are 5 s, so a silent source ends run() with an IOException, reported as
		// CONNECTION, instead of blocking the worker.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  
		
		//Exception is not possible, so httpClient is valid all the time.
		httpClient = new DefaultHttpClient(httpParameters);
		request = new HttpGet(URI.create(dataItem.url));
		
		//Add authentification info, if there is any.
		if ((dataItem.credentials != null) && (dataItem.credentials.username != null))
		{
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(dataItem.credentials.username, dataItem.credentials.password);
			// AuthScope(null, -1) matches any host and port. The Basic header is only prepared
			// here and added after a 401.
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), credentials);
			basicAuthentificationHeader = BasicScheme.authenticate(credentials, "US-ASCII", false);
		}

	}
	
	@Override
	public void finish() 
	{
		// Closes the client's connections and drops it; run() needs init() again after this.
		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();
		httpClient = null;
	}

	@Override
	public void run() 
	{
		try 
		{
			//Invoking and processing the HTTP request.
			HttpResponse res = httpClient.execute(request);
	
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			{
				HttpEntity entity = res.getEntity();
				if (entity != null) 
				{
					InputStream inputStream = null;
					try 
					{
						inputStream = entity.getContent();
						Bitmap bmpDownloaded = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
						if (bmpDownloaded == null)
						{
							reportProblem(EStatus.ERROR);
							onFail();
						}
						else
						{
							onSuccess(bmpDownloaded);
						}					
					} 
					catch(OutOfMemoryError e)
					{
						Messenger.error("FrameProviderJpeg:run", "Out of memory: " + e.getMessage());
						reportProblem(EStatus.OOM);
						onFail();
					}
					catch (Exception e) 
					{ 
						Messenger.error("FrameProviderJpeg:run", "Decode stream: " + e.getMessage() + ", " + e.toString()); 
						reportProblem(EStatus.ERROR);
						onFail();
					}
					finally
					{
						if (inputStream != null) inputStream.close();
						// Consuming the entity frees the connection for the next run() on the same
						// client.
						entity.consumeContent();
					}			        	
				}
			}
			else
			{
				Messenger.warning("FrameProviderJpeg:run", "Http request error: " + res.getStatusLine());
				// The body is consumed first so the retry can reuse the connection.
				res.getEntity().consumeContent();
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				{
					if (basicAuthentificationHeader != null)
					{
						// The header stays on the shared request for all later runs. Clearing the
						// field allows at most one retry, so a second 401 reports UNAUTHORIZED.
						request.addHeader(basicAuthentificationHeader);
						basicAuthentificationHeader = null;
						Messenger.warning("FrameProviderJpeg:run", "Unauthorized error. Will try the basic http authentication.");
						run();
						return; //The retry has already reported its result.
					}
					else
					{
						reportProblem(EStatus.UNAUTHORIZED);
					}
				}
				else
				{
					reportProblem(EStatus.ERROR);
				}
				
				onFail(); 

			}
		} 
		catch(OutOfMemoryError e)
		{
			Messenger.error("FrameProviderMjpeg:run", "Out of memory: " + e.getMessage());
			reportProblem(EStatus.OOM);
			onFail();
		}
		catch (ClientProtocolException e) 
		{
			Messenger.error("FrameProviderJpeg:run", "Client protocol error: " + e.getMessage()); 
			reportProblem(EStatus.ERROR);
			onFail();
		} 
		catch (IOException e) 
		{
			Messenger.warning("FrameProviderJpeg:run", "I/O error: " + e.getMessage()); //Connection can drop due to expired time.
			reportProblem(EStatus.CONNECTION);
			onFail();
		} 

	}

	JpegStreamInfo dataItem;
	DefaultHttpClient httpClient;
	HttpGet request;
	Header basicAuthentificationHeader; //HTTP basic authentication header used while connecting to the video source. 
}

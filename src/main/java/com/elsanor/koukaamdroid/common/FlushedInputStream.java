/*
 * Wraps a stream so that skip keeps going until n bytes are gone or the stream ends. It reads
 * single bytes whenever the wrapped skip makes no progress.
 */
package com.elsanor.koukaamdroid.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

//Input stream whose skip skips all n bytes unless the stream ends (BitmapFactory relies on it)
public class FlushedInputStream extends FilterInputStream
{
	public FlushedInputStream(InputStream inputStream)
	{
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException
	{
		long totalSkipped = 0;
		while(totalSkipped < n)
		{
			long skipped = in.skip(n - totalSkipped);
			// When skip makes no progress, one byte is read to tell a stalled stream from its end.
			// For example, with n = 100, skips of 60 and then 0 are followed by a read of one
			// byte, which brings the total to 61 and the loop goes on; if that read returns -1,
			// the method returns 60.
			if(skipped == 0)
			{
				if(read() < 0)
					break;
				skipped = 1;
			}
			totalSkipped += skipped;
		}
		return totalSkipped;
	}
}

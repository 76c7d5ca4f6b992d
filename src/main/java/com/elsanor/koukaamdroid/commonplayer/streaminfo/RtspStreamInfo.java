/*
 * Stream description made of just a URL and a resolution, with no account item. As with the JPEG
 * variants, the URL itself serves as its database ID.
 */
package com.elsanor.koukaamdroid.commonplayer.streaminfo;

import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

import java.io.Serializable;

public class RtspStreamInfo extends StreamInfoBase  implements Serializable
{
    public static final long serialVersionUID = 1L;
    
    public final String url;
    
    public RtspStreamInfo(String url, ResponseParser.ResolutionItem resolutionItem)
    {
        super(resolutionItem);
        this.url = url;
    }

    @Override
    public String getDbId()
    {
        return url;
    }
}

/*
 * Shared base for stream descriptions that carry a URL and the account item used with it, on top
 * of the resolution kept by StreamInfoBase. The URL doubles as the stream's database ID, so two
 * descriptions with the same URL report the same ID.
 */
package com.elsanor.koukaamdroid.commonplayer.streaminfo;

import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

import java.io.Serializable;

public abstract class JpegStreamInfoBase extends StreamInfoBase  implements Serializable
{
    public static final long serialVersionUID = 1L;
    
    public final String url;
    public final ResponseParser.AccountItem credentials;
    
    public JpegStreamInfoBase(String url, ResponseParser.AccountItem accountItem, ResponseParser.ResolutionItem resolutionItem)
    {
        super(resolutionItem);
        
        this.url = url;
        this.credentials = accountItem;
    }
 
    @Override
    public String getDbId()
    {
        return url;
    }
}

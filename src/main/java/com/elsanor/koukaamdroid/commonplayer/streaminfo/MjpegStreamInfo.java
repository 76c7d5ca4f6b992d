/*
 * Concrete stream description with exactly the same fields as JpegStreamInfo. Only its class
 * differs, so code that tests the type can treat the two differently.
 */
package com.elsanor.koukaamdroid.commonplayer.streaminfo;

import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

import java.io.Serializable;

public class MjpegStreamInfo extends JpegStreamInfoBase implements Serializable
{
    public static final long serialVersionUID = 1L;
    
    public MjpegStreamInfo(String url, ResponseParser.AccountItem accountItem, ResponseParser.ResolutionItem resolutionItem)
    {
        super(url, accountItem, resolutionItem);
    }
}

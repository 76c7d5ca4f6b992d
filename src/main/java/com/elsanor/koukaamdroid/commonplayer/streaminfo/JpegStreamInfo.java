/*
 * Concrete stream description that adds nothing to JpegStreamInfoBase. Its only role is to be a
 * distinct type, so code that tests the type can tell it apart from MjpegStreamInfo.
 */
package com.elsanor.koukaamdroid.commonplayer.streaminfo;

import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

import java.io.Serializable;

public class JpegStreamInfo extends JpegStreamInfoBase  implements Serializable
{
    public static final long serialVersionUID = 1L;
    
    public JpegStreamInfo(String url, ResponseParser.AccountItem accountItem, ResponseParser.ResolutionItem resolutionItem)
    {
        super(url, accountItem, resolutionItem);
    }
}

/*
 * Root of the serializable stream descriptions: it holds the resolution item that StreamSelection
 * scores, and each subclass supplies getDbId. resolutionItem is public and not final, so it can be
 * replaced after construction.
 */
package com.elsanor.koukaamdroid.commonplayer.streaminfo;

import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

import java.io.Serializable;

public abstract class StreamInfoBase  implements Serializable
{
    public static final long serialVersionUID = 1L;
    
    public ResponseParser.ResolutionItem resolutionItem;
    
    public StreamInfoBase(ResponseParser.ResolutionItem resolutionItem)
    {
        this.resolutionItem = resolutionItem;
    }
    
    abstract public String getDbId(); // Database ID of the stream.
}

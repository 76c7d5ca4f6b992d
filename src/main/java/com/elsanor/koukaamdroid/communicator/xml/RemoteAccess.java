/*
 * Parses the reply to a remote-access query into one of four states. The base parseXML hands each
 * tag under result, other than a top-level error, to startTag. startTag reads the remoteAccess
 * element's value attribute, or its text when that attribute is absent, and switches to the
 * remoteAccess state. The next end tag makes endTag hand control back to the base parser.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RemoteAccess extends ResponseParser implements Serializable
{
    private static final long serialVersionUID = 1L;
    private ParserState state;
    public enum ERemoteAccess
    {
	UNKNOWN, DISABLED, YES, NO
    }

    /**
     * This value survives between parses, because reset restores only the parser state. It stays
     * UNKNOWN until a recognized string is read.
     */
    private ERemoteAccess remoteAccess = ERemoteAccess.UNKNOWN;

    private enum ParserState
    {
	result, remoteAccess
    }

    public RemoteAccess(ContextPackage cp)
    {
	super(cp);
	reset();
    }

    private void reset()
    {
	state = ParserState.result;
    }

    public ERemoteAccess getRemoteAccess()
    {
	return remoteAccess;
    }

    @Override
    public void parse(String xmlResponse)
    	throws XmlPullParserException, IOException
    {
	reset();
	parseXML(xmlResponse);
    }

    @Override
    public String getXmlRequest()
    {
	return XMLRequest.getRemoteAccessRequest();
    }

    @Override
    protected void startDocument(XmlPullParser xpp)
    {
    }

    @Override
    protected void endDocument(XmlPullParser xpp)
    {
    }

    @Override
    protected void startTag(XmlPullParser xpp)
            throws XmlPullParserException, IOException
    {
	String eventName = xpp.getName();
	switch(state)
	{
	case result:
	    if(eventName.equals(REMOTE_ACCESS))
	    {
		boolean value_parsed = false;
		for(int i = 0; i < xpp.getAttributeCount(); ++i)
		    if(xpp.getAttributeName(i).equals(ATTR_VALUE))
		    {
			// Read the ATTR_VALUE.
			setRemoteAccess(xpp.getAttributeValue(i));
			value_parsed = true;
			break;
		    }
		if(!value_parsed)
		{
		    // No value attribute: read the element text.
		    setRemoteAccess(getText(xpp));
		}
		// From here until the next end tag, start tags are checked for a nested error child.
		state = ParserState.remoteAccess;
	    }
	    break;
	case remoteAccess:
	    if(eventName.equals(ERROR))
	    {
		for(int i = 0; i < xpp.getAttributeCount(); ++i)
		    if(xpp.getAttributeName(i).equals(ATTR_CODE))
		        if(Integer.parseInt(xpp.getAttributeValue(i)) == 206)
		            remoteAccess = ERemoteAccess.DISABLED;
	    }
        default:
	}
    }

    /**
     * Matching is exact and case-sensitive, so "Yes" or any other unlisted string leaves
     * remoteAccess unchanged.
     */
    private void setRemoteAccess(String remoteAccessStr)
    {
	if("yes".equals(remoteAccessStr))
	    remoteAccess = ERemoteAccess.YES;
	if("no".equals(remoteAccessStr))
	    remoteAccess = ERemoteAccess.NO;
	if("disabled".equals(remoteAccessStr))
	    remoteAccess = ERemoteAccess.DISABLED;
    }

    @Override
    protected boolean endTag(XmlPullParser xpp)
    {
	switch(state)
	{
	case remoteAccess:
	    state = ParserState.result;
	default:
	}
	// True tells parseXML to leave its delegated state. Any end tag seen in the remoteAccess state
	// yields true, including a nested error's.
	return (state == ParserState.result);
    }
}

/*
 * Requests the rule list for the current session and collects each rule element of the reply into
 * a RuleItem. startTag moves from result to rule on a rule element, reading its id attribute, and
 * fills the name from a name child. endTag adds the rule and returns to result when the rule
 * element closes. That is also when it tells parseXML the delegated section is over.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import com.elsanor.koukaamdroid.IPCorderHome;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RuleGet extends ResponseParser
                     implements Serializable
{
    private static final long serialVersionUID = 1L;
    private enum ParserState
    {
        result , rule
    }
    /**
     * parse swaps in a new list, so a list returned earlier by getRuleList keeps its old contents.
     */
    private List<RuleItem> rules = new ArrayList<RuleItem>();
    /**
     * The rule being filled; it is set before the state becomes rule, so the rule case never sees
     * it unset.
     */
    private RuleItem actualRule;
    private ParserState state = ParserState.result;

    public RuleGet()
    {
    	super(null);
        reset();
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
        return XMLRequest.getRulesRequest(IPCorderHome.getSessionDataManager().getLogin().getSessionId());
    }

    public List<RuleItem> getRuleList()
    {
        return rules;
    }

    private void reset()
    {
        rules = new ArrayList<RuleItem>();
        state = ParserState.result;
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
            if(eventName.equals(RULE))
            {
                actualRule = new RuleItem();

                for(int i = 0; i < xpp.getAttributeCount() ; ++i)
                    if(xpp.getAttributeName(i).equals(ATTR_ID))
                        actualRule.id = Integer.parseInt(xpp.getAttributeValue(i));

                state = ParserState.rule;
            }
            break;
        case rule:
            if(eventName.equals(NAME))
            {
                 // Example: a rule element with id 3 and name "Night" yields id 3 and name
                 // "Night". The name's own end tag then reaches endTag, which returns false and
                 // keeps delegation on.
                 actualRule.name = getText(xpp);
            }
        default:
        }
    }

    @Override
    protected boolean endTag(XmlPullParser xpp)
    {
        String eventName = xpp.getName();
        switch(state)
        {
        case rule:
        	  if(eventName.equals(RULE))
        	  {
        		  // Rules are added in document order.
        		  rules.add(actualRule);
        		  state = ParserState.result;
        	  }
        default:
        }
        // Inside a rule, every end tag other than rule's returns false.
        return(state == ParserState.result);
    }
}

/*
 * Requests the account's layouts and parses the reply into LayoutItem objects, each holding a list
 * of CellItem device references. startTag and endTag walk the account, layoutData and cell states.
 * A layout is added to layouts when its layoutData element closes, and parse clears earlier
 * results first.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import com.elsanor.koukaamdroid.IPCorderHome;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("serial")
public class LayoutGet extends ResponseParser implements Serializable {

	private static final long serialVersionUID = 1L;

	private enum ParserState {
		result,
		account, layoutData, cell
	};
	
	private List<LayoutItem> layouts = new ArrayList<LayoutItem>();
	private LayoutItem actualLayout;
	private CellItem actualCell;

	private ParserState state = ParserState.result;
	
	public LayoutGet() {
		super(null);
		reset();
	}
	
	@Override
	public void parse(String xml) throws XmlPullParserException, IOException {
		reset();
		parseXML(xml);
	}

	@Override
	public String getXmlRequest() {
		return XMLRequest.getLayoutsRequest(IPCorderHome.getSessionDataManager().getLogin().getSessionId());
	}
	
	public List<LayoutItem> getLayoutList() {
		return layouts;
	}
	
	private void reset() {
		layouts = new ArrayList<LayoutItem>();
		state = ParserState.result;
	}

	@Override
	protected void startDocument(XmlPullParser xpp) {
	}

	@Override
	protected void endDocument(XmlPullParser xpp) {
	}

	@Override
	protected void startTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String name = xpp.getName();
		switch (state) {
		case result:
			if (name.equals("account"))
				state = ParserState.account;
			break;
		case account:
			// The id attribute goes through Integer.parseInt, so a non-numeric id throws
			// NumberFormatException.
			if (name.equals("layoutData")) {
				actualLayout = new LayoutItem();
				actualLayout.cells = new ArrayList<CellItem>();
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					if (xpp.getAttributeName(i).equals("id"))
						actualLayout.id = Integer.parseInt(xpp.getAttributeValue(i));
				}
				state = ParserState.layoutData;
			}
			break;
		case layoutData:
			if (name.equals("cell"))
				state = ParserState.cell;
			// description is read only at layoutData level; inside a cell, only deviceID is used.
			if (name.equals("description"))
				actualLayout.description = getText(xpp);
			break;
		case cell:
			// Each deviceID starts a new CellItem, so a cell with two deviceID elements keeps only
			// the last one.
			if (name.equals("deviceID")) {
				actualCell = new CellItem();
				actualCell.deviceId = getText(xpp);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected boolean endTag(XmlPullParser xpp) {
		String name = xpp.getName();
		switch (state) {
		case account:
			if (name.equals("account"))
				state = ParserState.result;
			break;
		case layoutData:
			if (name.equals("layoutData")) {
				layouts.add(actualLayout);
				state = ParserState.account;
			}
			break;
		case cell:
			if (name.equals("cell")) {
				if (actualCell != null) // WORKAROUND: handle an element with no child elements
					actualLayout.cells.add(actualCell);
				// Cleared after every cell, so a following empty cell is not given the previous
				// cell's device.
				actualCell = null;
				state = ParserState.layoutData;
			}
			break;
		default:
			break;
		}
		return state == ParserState.result;
	}

}

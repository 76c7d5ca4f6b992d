/*
 * Requests the stored presets of one device and parses the reply into PresetItem objects, plus the
 * moveHome value of its ptz element. Everything is read at the top level, so the single
 * ParserState value never changes and endTag always returns true. parse clears the list and the
 * flag before each reply.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.communicator.dataclass.PresetItem;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("serial")
public class PresetGet extends ResponseParser implements Serializable {

	private static final long serialVersionUID = 1L;

	private enum ParserState {
		result
	};

	private boolean presetHome;
	private List<PresetItem> presets = new ArrayList<PresetItem>();

	private ParserState state = ParserState.result;
	private final String deviceId;
	
	public PresetGet(String deviceId) {
		super(null);

		this.deviceId = deviceId;
		reset();
	}

	@Override
	public void parse(String xml) throws XmlPullParserException, IOException {
		reset();
		parseXML(xml);
	}

	@Override
	public String getXmlRequest() {
		return XMLRequest.getRecallPresets(IPCorderHome.getSessionDataManager().getLogin().getSessionId(), deviceId);
	}

	public List<PresetItem> getPresetList() {
		return presets;
	}
	
	public boolean isPresetHome() {
		return presetHome;
	}

	/**
	 * Returns the device the request was built for, not anything read from the reply.
	 */
	public String getDevideId() {
		return deviceId;
	}
	
	private void reset() {
		presets = new ArrayList<PresetItem>();
		presetHome = false;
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
			if (name.equals("preset")) {
				PresetItem preset = new PresetItem();
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					// Takes the first name attribute; the element's text then becomes the
					// description.
					if (xpp.getAttributeName(i).equals("name")) {
						preset.name = xpp.getAttributeValue(i);
						break;
					}
				}
				preset.description = getText(xpp);
				presets.add(preset);
			}
			if (name.equals("ptz")) {
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					// Only the exact value true sets presetHome, and a later ptz element overrides
					// an earlier one.
					if (xpp.getAttributeName(i).equals("moveHome"))
						presetHome = xpp.getAttributeValue(i).equals("true");
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected boolean endTag(XmlPullParser xpp) {
		return state == ParserState.result;
	}

}

/*
 * Immutable description of one PTZ command for a device, optionally flagged as push PTZ and linked
 * to the item that stops it. The two shorter constructors pass a null stop item, and the first one
 * also passes false for isPushPtzStop.
 */
package com.elsanor.koukaamdroid.communicator.dataclass;

public class PtzCommandItem {
	final public String deviceId;
	final public String command;
	final public String paramName;
	final public String param;
	final public boolean isPushPtz;
	final public PtzCommandItem pushPtzStopCommandItem;
	final public boolean isPushPtzStop;
	
	public PtzCommandItem(String deviceId, String command, String paramName, String param, boolean pushPtz) {
		this(deviceId, command, paramName, param, pushPtz, null, false);
	}
	
	public PtzCommandItem(String deviceId, String command, String paramName, String param, boolean pushPtz, boolean pushPtzStop) {
		this(deviceId, command, paramName, param, pushPtz, null, pushPtzStop);
	}
	
	public PtzCommandItem(String deviceId, String command, String paramName, String param, boolean pushPtz, PtzCommandItem pushPtzStopCommandItem, boolean pushPtzStop) {
		this.deviceId = deviceId;
		this.command = command;
		this.paramName = paramName;
		this.param = param;
		this.isPushPtz = pushPtz;
		this.pushPtzStopCommandItem = pushPtzStopCommandItem;
		this.isPushPtzStop = pushPtzStop;
	}
	
	/**
	 * Compares device, command, parameter name, parameter value and push flag only, so two items
	 * that differ just in isPushPtzStop or in their stop item count as the same.
	 */
	public boolean isTheSame(PtzCommandItem o) {
		return  deviceId.equals(o.deviceId) &&
				command.equals(o.command) &&
				paramName.equals(o.paramName) &&
				param.equals(o.param) &&
				isPushPtz == o.isPushPtz;
	}
}

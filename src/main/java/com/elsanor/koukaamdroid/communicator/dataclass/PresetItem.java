/*
 * Serializable pair of a preset's name and description, filled in by PresetGet.
 */
package com.elsanor.koukaamdroid.communicator.dataclass;

import java.io.Serializable;

public class PresetItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String description;

}

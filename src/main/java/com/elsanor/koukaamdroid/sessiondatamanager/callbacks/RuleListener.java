package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

import com.elsanor.koukaamdroid.communicator.xml.RuleGet;

/**
 * Interface for the listener returning information about rules.
 */
public interface RuleListener {

	/**
	 * Called every time new rule list arrives.
	 * @param rules new rule tree.
	 */
	public void onUpdateRule(RuleGet rules);
}

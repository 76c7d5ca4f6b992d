/*
 * Single-method listener contract for requests to refresh the options menu.
 */
package com.elsanor.koukaamdroid.commonplayer.optionsmenu;

public interface IOptionsMenuRefreshListener {

	public void refreshOptionsMenu();
}

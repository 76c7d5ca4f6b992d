/*
 * Notified with the position of a user button clicked in UserButtonListAdapter.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

public interface IUserButtonsClickListener
{
    public void onUserButtonClick(int index);
}

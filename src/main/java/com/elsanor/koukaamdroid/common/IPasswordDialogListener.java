/*
 * Receives a password prompt's outcome, keyed by the caller's id.
 */
package com.elsanor.koukaamdroid.common;

public interface IPasswordDialogListener
{
	public void onPasswordProvided(long id, String password);
	public void onPasswordCanceled(long id);
}

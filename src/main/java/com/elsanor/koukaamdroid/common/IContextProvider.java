/*
 * Hands out an Android Context to whoever needs one.
 */
package com.elsanor.koukaamdroid.common;

import android.content.Context;

public interface IContextProvider
{
	public Context getContext();
}

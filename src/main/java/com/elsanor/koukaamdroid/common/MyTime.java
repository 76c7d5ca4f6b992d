package com.elsanor.koukaamdroid.common;

import java.util.Date;

public class MyTime
{
	//Get current time in milliseconds
	static public long getTime()
	{
		 // Wall-clock milliseconds since the epoch; the value jumps if the device clock changes.
		 Date date= new Date();
		 return date.getTime();
	}
}

package com.elsanor.koukaamdroid.common;

public class MyStrings
{
	//Compares strings that might be null
	//Default Comparable<String> does not work here, since it requires non-null.
	static public boolean compareNullStrings(String s1, String s2)
	{
		// Two nulls are equal; null against any string is not.
		if(s1 == null)
			return s2 == null;
		else
			return s2 != null && s1.equals(s2);
	}
}

/*
 * Empty abstract type; Logout can hand an instance to ResponseParser's constructor.
 */
package com.elsanor.koukaamdroid.communicator.xml;

public abstract class ContextPackage {
	
}

/*
 * Abstract Serializable base for result packages. Packages form a singly linked chain through
 * next, which is null at the tail, and RESULT_PACKAGE is the Bundle key for such a package.
 */
package com.elsanor.koukaamdroid.ipcorderlist;

import com.elsanor.koukaamdroid.communicator.xml.ContextPackage;

import java.io.Serializable;

/**
 * The class is responsible for representing of ContextPackage implementation
 * with a result
 */
public abstract class ContextPackageResult extends ContextPackage
                                           implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** Bundle key for storing result context package */
  public static final String RESULT_PACKAGE = "result_package";

  /** Reference to next context package */
  public ContextPackageResult next = null;
}

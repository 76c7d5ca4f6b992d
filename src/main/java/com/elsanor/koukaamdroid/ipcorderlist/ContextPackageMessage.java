/*
 * Result package carrying a title and a message text, both set by the constructor and left as
 * public mutable fields; like its siblings it can be chained through next.
 */
package com.elsanor.koukaamdroid.ipcorderlist;

/**
 * The class is responsible for representing of ContextPackage implementation
 * with a custom message
 */
public class ContextPackageMessage extends ContextPackageResult
{
  private static final long serialVersionUID = 1L;

  public String title;
  public String message;

  /**
   * Constructor
   * @param title message title
   * @param message message
   */
  public ContextPackageMessage( String title, String message)
  {
    this.title = title;
    this.message = message;
  }
}

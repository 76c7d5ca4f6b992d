package com.elsanor.koukaamdroid.ipcorderhome;

/**
 * The class is used for holding Connection failure data
 */
public class ConnectionFailureHolder
{
  /** Connect retries counter */
  private int count = 0;
  /** Maximum connect retries number */
  private static final int RETRIES = 2;

  /** Username and password prompt title */
  public String title;
  /** Username and password prompt message */
  public String message;
  /** Connection fail reported flag */
  public boolean reported = false;

  /**
   * Check, if next connect retry is required
   * @return next connect retry is required flag
   */
  public boolean isRetry() {return count < RETRIES;}
  /** Set connect retries counter to next value */
  public void incFailures() {count++;}
  /** Set connect retries counter to maximum value */
  public void setFailed() {count = RETRIES;}
}

package com.elsanor.koukaamdroid.mjpegplayer;

/** Interface for preferences starter */
public interface IPreferencesStarter
{
  /** Start preferences method */
  void startPreferences();
}

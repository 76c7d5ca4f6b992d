package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

/**
 * A generic refresh controller.
 */
public interface ISessionRefreshController {
}

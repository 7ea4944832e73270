package com.solvotor.gwtclient.GwtClient;

/**
 * The server configuration file ("cfgFile" preferences, read by ServerListClass). EditActivity
 * only declares a field of this type.
 */
public class CfgFileClass {
}

/*
 * Int codes for the action a custom notification carries; zero means undefined.
 */
package com.miveria.networking.dataformat;

public class CustomNotificationAction
{
    public static final int UNDEFINED = 0;
    public static final int OPEN_URL = 1;
}

/*
 * Int codes for the outcome of a login attempt, with zero meaning undefined.
 */
package com.miveria.networking.dataformat;

public class LoginResult
{
    public static final int UNDEFINED = 0;
    public static final int SUCCESS = 1;
    public static final int NEEDUPDATE = 2;
    public static final int INVALID = 3;
    public static final int UNREGISTERED = 4;
}

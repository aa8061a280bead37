package com.miveria;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Name of the permission that lets this app receive Google Cloud Messaging messages.
     */
    public static final class permission {
        /**
          * Permission to receive Google Cloud Messaging messages.
        */
        public static final String C2D_MESSAGE = "com.miveria.permission.C2D_MESSAGE";
    }
}

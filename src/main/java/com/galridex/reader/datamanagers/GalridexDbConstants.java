package com.galridex.reader.datamanagers;

/**
 * Names shared by the app database helper and its tables.
 */
public class GalridexDbConstants {

    public static final String GALRIDEX_DATABASE_NAME = "GalridexDb";
}

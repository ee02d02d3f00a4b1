package com.galridex.reader.spextractor;

/**
 * Why a stream extraction failed.
 */
public class ExtractorException extends Exception {

    public ExtractorException(String message) {
        super(message);
    }
}

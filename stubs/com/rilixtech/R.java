/*
 * Stand-in for the CountryCodePicker library's resource class: library and app share one
 * resource table, so its ids are the app's ids of the same name.
 */
package com.rilixtech;

public final class R {

    public static final class string {
        public static final int no_result_found = com.ziaias.courses.R.string.no_result_found;

        private string() {
        }
    }

    private R() {
    }
}

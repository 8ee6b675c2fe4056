// Replacement for PhoneField (not served): only the members this app calls.
package com.lamudi.phonefield;

import java.util.Locale;

/** A region libphonenumber knows: ISO code (lower case), display name and dial code. */
public class Country {
    private final String code;
    private final String name;
    private final int dialCode;

    public Country(String code, String name, int dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public int getDialCode() {
        return dialCode;
    }

    /** What the country spinner shows. */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s (+%d)", name, dialCode);
    }
}

package com.soldaro.tmpush.mail;

/**
 * A mail address with an optional personal name.
 */
public class Address {
    private String mAddress;
    private String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        mPersonal = personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * "Name <address>", the name quoted when it holds a character that has a meaning in an
     * address list; the bare address without a name.
     */
    @Override
    public String toString() {
        if (mPersonal == null || mPersonal.length() == 0) {
            return mAddress;
        }
        String personal = mPersonal;
        if (personal.matches(".*[()<>\\[\\]:;@\\\\,.\"].*")) {
            personal = "\"" + personal.replaceAll("([\"\\\\])", "\\\\$1") + "\"";
        }
        return personal + " <" + mAddress + ">";
    }
}

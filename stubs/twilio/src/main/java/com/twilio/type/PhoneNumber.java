/*
 * Stand-in for the Twilio SDK class com.twilio.type.PhoneNumber; see com.twilio.Twilio.
 */
package com.twilio.type;

public class PhoneNumber {
    private final String number;

    public PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}

/*
 * Stand-in for the Twilio SDK class com.twilio.Twilio (Twilio's servers cannot be reached from
 * here). Only the members the two programs call exist; see the README.
 */
package com.twilio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class Twilio {

    /** Setting that names the file every message is written to. */
    public static final String OUTBOX_SETTING = "twilio.outbox";

    private static volatile String accountSid;

    private Twilio() {
    }

    public static synchronized void init(String username, String password) {
        accountSid = username;
    }

    public static String getAccountSid() {
        return accountSid;
    }

    /**
     * The outbox file: the system property twilio.outbox, else the same key in the program's
     * application.properties, else twilio-outbox.txt in the working directory.
     */
    public static Path getOutbox() {
        String file = System.getProperty(OUTBOX_SETTING);
        if (file == null) {
            try (InputStream in = Twilio.class.getClassLoader().getResourceAsStream("application.properties")) {
                if (in != null) {
                    Properties properties = new Properties();
                    properties.load(in);
                    file = properties.getProperty(OUTBOX_SETTING);
                }
            } catch (IOException ignored) {
                // fall back to the default file
            }
        }
        return Paths.get(file == null ? "twilio-outbox.txt" : file);
    }
}

/*
 * Stand-in for the Twilio SDK class com.twilio.rest.api.v2010.account.Message; see
 * com.twilio.Twilio. create() appends one line "number<TAB>text" to the outbox file and returns a
 * message with a generated sid.
 */
package com.twilio.rest.api.v2010.account;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import com.twilio.Twilio;
import com.twilio.type.PhoneNumber;

public class Message {
    private final String sid;

    private Message(String sid) {
        this.sid = sid;
    }

    /**
     * The messaging service sid is ignored in this stub.
     */
    public static MessageCreator creator(PhoneNumber to, String messagingServiceSid, String body) {
        return new MessageCreator(to, body);
    }

    public String getSid() {
        return sid;
    }

    public static class MessageCreator {
        private final PhoneNumber to;
        private final String body;

        MessageCreator(PhoneNumber to, String body) {
            this.to = to;
            this.body = body;
        }

        /**
         * Unlike the SDK, which sends the message through Twilio's API, this stub appends a line
         * to a local file and returns a random sid.
         */
        public Message create() {
            Path outbox = Twilio.getOutbox().toAbsolutePath();
            String line = to + "\t" + String.valueOf(body).replace('\n', ' ') + System.lineSeparator();
            try {
                if (outbox.getParent() != null) Files.createDirectories(outbox.getParent());
                synchronized (Message.class) {
                    Files.write(outbox, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new Message("SM" + UUID.randomUUID().toString().replace("-", ""));
        }
    }
}

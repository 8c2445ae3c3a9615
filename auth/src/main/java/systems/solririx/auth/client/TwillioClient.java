/*
 * Sends an SMS through the Twilio REST API, reading the account id, token and sender id from the
 * shared WebContext environment each time a message goes out.
 */
package systems.solririx.auth.client;

import com.twilio.Twilio;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

import org.springframework.stereotype.Service;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;

@Service
public class TwillioClient extends ApplicationContext {
    public TwillioClient(WebContext context) {
        super(context);
    }

    public void send(String text, String phoneNumber) {
        // Twilio is initialised again on every send, so the id and token are read afresh for each
        // message.
        Twilio.init(getId(), getPassword());
        // Sends from the configured twillio.msid to the given number; create() performs the
        // request, and the returned message sid is printed to standard output.
        Message message = Message.creator(new PhoneNumber(phoneNumber), getMsid(), text).create();
        System.out.println(message.getSid());
    }

    private String getId() {
        return getContext().getEnv("twillio.id", null);
    }

    private String getMsid() {
        return getContext().getEnv("twillio.msid", null);
    }

    private String getPassword() {
        return getContext().getEnv("twillio.token", null);
    }
}

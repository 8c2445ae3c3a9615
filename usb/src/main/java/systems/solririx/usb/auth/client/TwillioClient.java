/*
 * Spring service that sends an SMS text through the Twilio library, using an account id, token and
 * sender id taken from configuration.
 */
package systems.solririx.usb.auth.client;

import com.twilio.Twilio;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TwillioClient {

    /**
     * When a property is absent, the placeholder default gives the literal text "null", not a null
     * reference.
     */
    @Value("${twillio.id:null}")
    private String id;
    @Value("${twillio.msid:null}")
    private String msid;
    @Value("${twillio.token:null}")
    private String password;


    public void send(String text, String phoneNumber){
        // Initialises the library with the current credentials on every send.
        Twilio.init(id, password);
        Message message = Message.creator(new PhoneNumber(phoneNumber), msid, text).create();
        System.out.println(message.getSid());
    }
}

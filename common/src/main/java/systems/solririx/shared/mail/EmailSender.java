/*
 * Sends one plain-text message per call, taking the sender from Spring's JavaMailSender bean when
 * one exists and failing with IllegalStateException when none does.
 */
package systems.solririx.shared.mail;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

/** Sends plain-text mail through Spring's mail sender (the spring.mail.* settings). */
@Component
public class EmailSender {
    /**
     * Through ObjectProvider the component starts even when no mail sender bean is configured.
     */
    private final ObjectProvider<JavaMailSender> mailSender;

    /**
     * Without the property, mail goes out from noreply@localhost.
     */
    @Value("${global.email.from:noreply@localhost}")
    private String from;

    public EmailSender(ObjectProvider<JavaMailSender> mailSender) {
        this.mailSender = mailSender;
    }

    public void sendSimpleMessage(String to, String subject, String text) {
        // Looked up on each send, so a missing server only fails the send itself.
        JavaMailSender sender = mailSender.getIfAvailable();
        if (sender == null) {
            throw new IllegalStateException("No mail server configured (spring.mail.host)");
        }
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(from);
        message.setTo(to);
        message.setSubject(subject);
        message.setText(text);
        sender.send(message);
    }
}

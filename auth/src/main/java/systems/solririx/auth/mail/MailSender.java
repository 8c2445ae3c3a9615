/*
 * Sends HTML mail over SMTP and fills HTML templates, reading all mail settings from the web
 * context on each call. sendMail builds a fresh session from the host, port, auth and STARTTLS
 * settings. It authenticates with the configured username, which is also the sender address, and
 * turns failures into EmailSendingException, recording SMTP 502 replies in the shared health-check
 * error list. processHtmlTemplate loads a UTF-8 file under the configured template directory and
 * hands it, with the parameters, to SimpleEvaluator.
 */
package systems.solririx.auth.mail;

import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import systems.solririx.auth.exception.EmailSendingException;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.HealthCheck;
import systems.solririx.shared.controller.ServerErrorResponse;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.shared.utils.SimpleEvaluator;

@Component("authMailSender")
public class MailSender extends ApplicationContext {
    private final static Logger log = LoggerFactory.getLogger(MailSender.class);
    /**
     * Handed to each SimpleEvaluator that processHtmlTemplate creates.
     */
    private final Environment environment;

    public MailSender(WebContext context, Environment environment) {
        super(context);
        this.environment = environment;
        // javax.activation also reads the mailcap of the jakarta mail jar (Spring's mail sender),
        // whose text/html handler is no javax DataContentHandler: name javax.mail's own first.
        ((MailcapCommandMap) CommandMap.getDefaultCommandMap())
                .addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
    }


    /**
     * Settings are read anew on every call, so each send uses whatever the context returns at that
     * moment. All addresses go into the To header, so recipients see one another. An address that
     * cannot be parsed fails the whole call before anything is sent.
     */
    public void sendMail(List<String> recipients, String body, String title) {


        Properties properties = new Properties();
        properties.put("mail.smtp.host", getHost());
        properties.put("mail.smtp.port", getPort());
        properties.put("mail.smtp.auth", isAuth());
        properties.put("mail.smtp.starttls.enable", isStarttls());

        // JavaMail calls this authenticator only when it needs credentials, and the username and
        // password are read at that point.
        Session session = Session.getInstance(properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(getUsername(), getPassword());
            }
        });
        // Debug mode makes JavaMail print the SMTP dialogue of every send.
        session.setDebug(true);
        try {
            // Create a default MimeMessage object.
            MimeMessage message = new MimeMessage(session);

            // Set From: header field of the header.
            message.setFrom(new InternetAddress(getUsername()));

            // Set To: header field of the header.
            List<InternetAddress> recipientAddresses = new ArrayList<>();

            // Adding recipient emails to the message
            for (String recipient : recipients) {
                // InternetAddress rejects a malformed address with AddressException, a
                // MessagingException, which ends up as EmailSendingException below.
                recipientAddresses.add(new InternetAddress(recipient));
            }

            // Convert the list to an array of InternetAddress objects
            message.setRecipients(Message.RecipientType.TO, recipientAddresses.toArray(new InternetAddress[recipientAddresses.size()]));

            // Set Subject: header field
            message.setSubject(title);

            // Set HTML content: This creates an HTML content part for the message
            message.setContent(body, "text/html; charset=UTF-8");

            // Send message
            Transport.send(message);

        } catch (SMTPSendFailedException e) {
            // SMTPSendFailedException extends MessagingException, so it must be caught first. Only
            // reply code 502 is added to HealthCheck.errors as a mail authentication error; any
            // other code just propagates.
            if (e.getReturnCode() == 502)
                HealthCheck.errors.add(new ServerErrorResponse(e.getReturnCode(), ServerErrorResponse.MAIL_AUTHENTICATION_ERROR, e.getMessage()));
            // Both catch branches rethrow, so callers always get EmailSendingException with the
            // cause attached.
            throw new EmailSendingException(e, "Error sending email");
        } catch (MessagingException e) {
            log.error("Error sending email");
            throw new EmailSendingException(e, "Error sending email");
        }
    }

    /**
     * The path is resolved against the configured template directory. Lines are rejoined with
     * "\n", so CRLF files come out with LF and the final line break is dropped, and an empty file
     * yields an empty template. A missing or unreadable file becomes IllegalStateException naming
     * the path.
     */
    public String processHtmlTemplate(String path, Map<String, String> params) {
        try {
            Path filePath = Paths.get(getTemplates(), path);
            String template = null;
            try (BufferedReader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
                template = reader.lines()
                        .collect(Collectors.joining("\n"));
            }
            return new SimpleEvaluator(environment).evaluate(template, 0, params);


        } catch (IOException e) {
            throw new IllegalStateException("Failed to process HTML template: " + path, e);
        }
    }

    private String getHost() {
        return getContext().getEnv("app.auth.mail.host");
    }

    /**
     * The configured port must be an Integer. Any other type fails the implicit conversion with
     * ClassCastException, and the same holds for the other typed getters.
     */
    private int getPort() {
        return getContext().getEnv("app.auth.mail.port");
    }

    private String getUsername() {
        return getContext().getEnv("app.auth.mail.username");

    }

    private String getPassword() {
        return getContext().getEnv("app.auth.mail.password");
    }

    private boolean isAuth() {
        return getContext().getEnv("app.auth.mail.properties.mail.smtp.auth");
    }

    private boolean isStarttls() {
        return getContext().getEnv("app.auth.mail.properties.mail.smtp.starttls.enable");
    }

    /**
     * Base directory for processHtmlTemplate; each template path argument is resolved relative to
     * it.
     */
    private String getTemplates() {
        return getContext().getEnv("global.email.templates.paths");
    }
}

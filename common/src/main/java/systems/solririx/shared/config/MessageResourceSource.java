package systems.solririx.shared.config;

import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

/**
 * The programs' message bundle; each program sets its basename and encoding. Languages without a
 * bundle of their own fall back to the base bundle, not to the machine's locale.
 */
@Component
public class MessageResourceSource extends ResourceBundleMessageSource {
    public MessageResourceSource() {
        setFallbackToSystemLocale(false);
    }
}

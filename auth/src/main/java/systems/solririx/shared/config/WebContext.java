package systems.solririx.shared.config;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The program's context (jakarta flavour): beans, settings, messages and the current user (see
 * ContextSupport), plus the current servlet request.
 */
@Component
public class WebContext extends ContextSupport {

    public WebContext(org.springframework.context.ApplicationContext spring) {
        super(spring);
    }

    /** The request of the current thread, null outside a request. */
    public HttpServletRequest getRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }

    /** A context bound to a component; its message keys resolve under its prefix first. */
    public static class LocalWebContext extends ContextSupport.Local<WebContext> {

        public LocalWebContext(String prefix, WebContext parent) {
            super(prefix, parent);
        }

        public static LocalWebContext of(String prefix, WebContext parent) {
            return new LocalWebContext(prefix, parent);
        }

        public HttpServletRequest getRequest() {
            return getWebContext().getRequest();
        }
    }
}

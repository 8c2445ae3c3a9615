package systems.solririx.shared.utils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.config.WebContext;

/**
 * Base of the programs' components: beans, the component's local context, the current user, the
 * class-level request path and a logger.
 */
public class ApplicationContext {
    /** Entity class to its "created by" field, read by the ownership checks. */
    public static final Map<Class<?>, Field> CREATED_FIELDS_MAP = new ConcurrentHashMap<>();

    private final WebContext webContext;
    private volatile WebContext.LocalWebContext context;

    public ApplicationContext(WebContext webContext) {
        this.webContext = webContext;
    }

    /** A local context whose message prefix is the lower-case simple class name. */
    public WebContext.LocalWebContext getContext() {
        if (context == null) {
            context = WebContext.LocalWebContext.of(userClass().getSimpleName().toLowerCase(), webContext);
        }
        return context;
    }

    public <T> T getBean(Class<T> type) {
        return webContext.getBean(type);
    }

    public Long getCurrentUser() {
        return webContext.getCurrentUser();
    }

    /** The first path of the class-level request mapping, "" when there is none. */
    public String getPath() {
        RequestMapping mapping = AnnotatedElementUtils.findMergedAnnotation(userClass(), RequestMapping.class);
        if (mapping == null || mapping.path().length == 0) return "";
        String path = mapping.path()[0];
        return path.startsWith("/") ? path : "/" + path;
    }

    public Logger getLog() {
        return LoggerFactory.getLogger(userClass());
    }

    private Class<?> userClass() {
        return ClassUtils.getUserClass(getClass());
    }
}

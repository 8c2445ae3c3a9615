package systems.solririx.shared.config;

import java.util.Locale;

import org.springframework.context.ApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;

import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.repository.AbstractDataFilter;

/**
 * The servlet-free part of {@code WebContext} and {@code WebContext.LocalWebContext}: beans,
 * settings, message translations and the current user. Each program's {@code WebContext} (javax or
 * jakarta) extends it and adds the servlet request.
 */
public abstract class ContextSupport {
    private final ApplicationContext spring;

    protected ContextSupport(ApplicationContext spring) {
        this.spring = spring;
    }

    protected ApplicationContext getSpring() {
        return spring;
    }

    public <T> T getBean(Class<T> type) {
        return spring.getBean(type);
    }

    /** The bean of this type, or the default when there is none. */
    public <T> T getBean(Class<T> type, T defaultValue) {
        return spring.getBeanProvider(type).getIfAvailable(() -> defaultValue);
    }

    /**
     * A setting, typed from its text: "true"/"false" give a Boolean, whole numbers an Integer,
     * anything else the String; null when absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T getEnv(String key) {
        String value = spring.getEnvironment().getProperty(key);
        if (value == null) return null;
        String v = value.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) return (T) Boolean.valueOf(v);
        if (v.matches("-?\\d{1,9}")) return (T) Integer.valueOf(v);
        return (T) value;
    }

    /** A setting converted to the type of the default; the default when absent. */
    @SuppressWarnings("unchecked")
    public <T> T getEnv(String key, T defaultValue) {
        if (defaultValue == null) return getEnv(key);
        T value = spring.getEnvironment().getProperty(key, (Class<T>) defaultValue.getClass());
        return value == null ? defaultValue : value;
    }

    /** The message for the key in the current request's language; the key itself when unknown. */
    public String getMessageTranslation(String key) {
        return translate(key, LocaleContextHolder.getLocale());
    }

    public String getMessageTranslation(String key, String lang) {
        return translate(key, lang == null ? LocaleContextHolder.getLocale() : Locale.forLanguageTag(lang));
    }

    protected String translate(String key, Locale locale) {
        return spring.getMessage(key, null, key, locale);
    }

    /** The id of the logged-in user's data, null when nobody is logged in. */
    public Long getCurrentUser() {
        @SuppressWarnings("rawtypes")
        ISecurityUtils utils = getBean(ISecurityUtils.class, null);
        try {
            Object id = utils == null ? null : utils.getUserDataId();
            return id == null ? null : Long.valueOf(id.toString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A context bound to a component: message keys are looked up under its prefix first
     * ("prefix.key"), then as they are.
     */
    public abstract static class Local<W extends ContextSupport> extends ContextSupport {
        private final String prefix;
        private final W parent;

        protected Local(String prefix, W parent) {
            super(parent.getSpring());
            this.prefix = prefix;
            this.parent = parent;
        }

        public W getWebContext() {
            return parent;
        }

        /** A new, empty filter for any entity. */
        public <T> AbstractDataFilter<T> getDataFilterProvider() {
            return new AbstractDataFilter<>();
        }

        /** Translates the key scoped to this component. */
        public String getScoped(String key) {
            return getMessageTranslation(key);
        }

        @Override
        protected String translate(String key, Locale locale) {
            if (prefix != null && !prefix.isEmpty()) {
                String scoped = getSpring().getMessage(prefix + "." + key, null, null, locale);
                if (scoped != null) return scoped;
            }
            return super.translate(key, locale);
        }
    }
}

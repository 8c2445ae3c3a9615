package systems.solririx.shared.utils;

import java.util.Map;

import org.springframework.core.env.Environment;

/**
 * Fills ${name} placeholders of a template: from the parameters first, then from the settings; a
 * placeholder known to neither stays as it is.
 */
public class SimpleEvaluator {
    private final Environment environment;

    public SimpleEvaluator(Environment environment) {
        this.environment = environment;
    }

    /** The template with its placeholders from position start on replaced. */
    public String evaluate(String template, int start, Map<String, String> params) {
        if (template == null) return null;
        StringBuilder result = new StringBuilder(template.substring(0, start));
        int from = start;
        while (true) {
            int open = template.indexOf("${", from);
            int close = open < 0 ? -1 : template.indexOf('}', open + 2);
            if (close < 0) break;
            String name = template.substring(open + 2, close);
            String value = params == null ? null : params.get(name);
            if (value == null && environment != null) value = environment.getProperty(name);
            result.append(template, from, open).append(value == null ? template.substring(open, close + 1) : value);
            from = close + 1;
        }
        return result.append(template.substring(from)).toString();
    }
}

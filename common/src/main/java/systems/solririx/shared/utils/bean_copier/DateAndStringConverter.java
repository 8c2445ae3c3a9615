/*
 * Converts between Date and text in either copy direction and leaves any other pair of types
 * untouched.
 */
package systems.solririx.shared.utils.bean_copier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import systems.solririx.shared.exceptions.TransformException;

/** A Date to text and back, in the pattern of params[0] (default "yyyy-MM-dd'T'HH:mm:ss.SSS"). */
public class DateAndStringConverter implements ObjectTransformer {
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    @Override
    public Object transform(Object value, Class<?> targetType, DataTransformer settings, BeanCopier copier) {
        if (value == null) return null;
        // A new formatter is made on each call because SimpleDateFormat keeps parse state and is
        // not safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat(settings.params().length > 0 ? settings.params()[0] : DEFAULT_PATTERN);
        if (value instanceof Date && String.class.equals(targetType)) return format.format((Date) value);
        if (value instanceof String && Date.class.isAssignableFrom(targetType)) {
            try {
                return format.parse((String) value);
            } catch (ParseException e) {
                // Text that does not match the pattern fails the whole copy with a message key.
                throw new TransformException("global.exception.parsing_date");
            }
        }
        return value;
    }
}

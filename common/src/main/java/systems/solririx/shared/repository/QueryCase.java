package systems.solririx.shared.repository;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * One criterion on an entity property: equality, inequality, "contains" (case-sensitive or not),
 * order comparisons, membership in a collection, null checks. Turned into a JPA specification by
 * {@link #specification()} (each program's DefaultSearchSpecification builds the predicate);
 * {@link #complex(String)} puts the criterion on a joined association.
 */
public class QueryCase {
    public enum Operation {
        EQUALS, NOT_EQUALS, CONTAINS_INSENSITIVE, CONTAINS, GREATER, GREATER_EQUALS, LESS, LESS_EQUALS, IN, IS_NULL,
        IS_NOT_NULL
    }

    private final String field;
    private final Object value;
    private final Operation operation;
    private String join;
    private Class<?> valueType;

    protected QueryCase(String field, Object value, Operation operation) {
        this.field = field;
        this.value = value;
        this.operation = operation;
    }

    public static QueryCase equalsOf(String field, Object value) {
        return new QueryCase(field, value, Operation.EQUALS);
    }

    public static QueryCase notEqualsOf(String field, Object value) {
        return new QueryCase(field, value, Operation.NOT_EQUALS);
    }

    public static QueryCase containsInSensitive(String field, String value) {
        return new QueryCase(field, value, Operation.CONTAINS_INSENSITIVE);
    }

    /** Applies the criterion to the property of the joined association. */
    public QueryCase complex(String join) {
        this.join = join;
        return this;
    }

    /** The value is compared as a Boolean. */
    public QueryCase bool() {
        this.valueType = Boolean.class;
        return this;
    }

    /** The value is compared as a String. */
    public QueryCase string() {
        this.valueType = String.class;
        return this;
    }

    /** A specification holding this case; further cases are AND-ed with addCase. */
    @SuppressWarnings("rawtypes")
    public DefaultSearchSpecification specification() {
        return new DefaultSearchSpecification<>().addCase(this);
    }

    public String getField() {
        return field;
    }

    /** The value converted to the type chosen with bool() or string(). */
    public Object getValue() {
        if (value == null || valueType == null) return value;
        if (valueType == Boolean.class) return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        return value.toString();
    }

    public Operation getOperation() {
        return operation;
    }

    public String getJoin() {
        return join;
    }

    /**
     * The value as the property's type where it is not one already (JSON gives numbers and text):
     * numbers and ISO text become dates, text and numbers become numbers or booleans; elements of a
     * collection one by one. A value that cannot be converted stays as it is.
     */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value)) return value;
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(v -> convert(v, type)).collect(Collectors.toList());
        }
        try {
            if (Date.class.isAssignableFrom(type)) {
                if (value instanceof Number) return new Date(((Number) value).longValue());
                String text = value.toString();
                if (text.matches("-?\\d+")) return new Date(Long.parseLong(text));
                return text.endsWith("Z") || text.matches(".*[+-]\\d\\d:\\d\\d$") ? Date.from(Instant.parse(text))
                        : Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
            }
            ConversionService conversion = DefaultConversionService.getSharedInstance();
            return conversion.canConvert(value.getClass(), type) ? conversion.convert(value, type) : value;
        } catch (RuntimeException e) {
            return value;
        }
    }
}

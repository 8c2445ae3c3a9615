package systems.solririx.shared.repository;

/**
 * One criterion on an entity property: equality, inequality or case-insensitive "contains". Turned
 * into a JPA specification by {@link #specification()}; {@link #complex(String)} puts the
 * criterion on a joined association.
 */
public class QueryCase {
    public enum Operation { EQUALS, NOT_EQUALS, CONTAINS_INSENSITIVE }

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
}

package systems.solririx.shared.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * A filter over the properties of an entity, built fluently ({@code filter.eq("login", x).and(other)})
 * or read from JSON (the cases of a {@code MagicRequest}: field, operation (a QueryCase.Operation),
 * value, insensitive, joinOn, complex, and, or). A node holds at most one criterion
 * (field, operation, value); further criteria on the same node are AND-ed as child nodes. A node
 * matches when its criterion and all its AND children match, or any of its OR children matches;
 * {@link #and} and {@link #or} keep left-to-right meaning ({@code a.or(b).and(c)} is (a or b) and c).
 * {@code setInsensitive(true)} makes "contains" ignore case; {@code setJoinOn(x)} with
 * {@code setComplex(true)} puts the criteria on the association x. Field names are property names;
 * a filter built for one entity may name the properties of another (the query decides).
 *
 * @param <T> the entity filtered
 */
public class AbstractDataFilter<T> {
    private String field;
    private QueryCase.Operation operation;
    private Object value;
    private boolean insensitive;
    private String joinOn;
    private boolean complex;
    private List<AbstractDataFilter<T>> and = new ArrayList<>();
    private List<AbstractDataFilter<T>> or = new ArrayList<>();

    public AbstractDataFilter<T> eq(String field, Object value) {
        return criterion(field, QueryCase.Operation.EQUALS, value);
    }

    /** The property (text) contains the value; ignoring case after {@code setInsensitive(true)}. */
    public AbstractDataFilter<T> contains(String field, String value) {
        return criterion(field, QueryCase.Operation.CONTAINS, value);
    }

    public AbstractDataFilter<T> greater(String field, Object value) {
        return criterion(field, QueryCase.Operation.GREATER, value);
    }

    public AbstractDataFilter<T> greatEQ(String field, Object value) {
        return criterion(field, QueryCase.Operation.GREATER_EQUALS, value);
    }

    public AbstractDataFilter<T> less(String field, Object value) {
        return criterion(field, QueryCase.Operation.LESS, value);
    }

    /** The property is one of the values; an empty collection matches nothing. */
    public AbstractDataFilter<T> iN(String field, Collection<?> values) {
        return criterion(field, QueryCase.Operation.IN, values);
    }

    public AbstractDataFilter<T> isNull(String field) {
        return criterion(field, QueryCase.Operation.IS_NULL, null);
    }

    public AbstractDataFilter<T> id(Object id) {
        return eq("id", id);
    }

    /** Both this and the other filter must match; a null other changes nothing. */
    public AbstractDataFilter<T> and(AbstractDataFilter<T> other) {
        if (other == null) return this;
        if (!or.isEmpty()) pushDown();
        and.add(other);
        return this;
    }

    /** This or the other filter must match; a null other changes nothing. */
    public AbstractDataFilter<T> or(AbstractDataFilter<T> other) {
        if (other != null) or.add(other);
        return this;
    }

    public AbstractDataFilter<T> setInsensitive(boolean insensitive) {
        this.insensitive = insensitive;
        return this;
    }

    public AbstractDataFilter<T> setJoinOn(String joinOn) {
        this.joinOn = joinOn;
        return this;
    }

    public AbstractDataFilter<T> setComplex(boolean complex) {
        this.complex = complex;
        return this;
    }

    /** The filter as a JPA specification; one without any criterion matches everything. */
    public Specification<T> toSpecification() {
        return toSpecification(null);
    }

    private Specification<T> toSpecification(String inheritedJoin) {
        String join = complex && joinOn != null ? joinOn : inheritedJoin;
        Specification<T> result = null;
        if (field != null) {
            QueryCase.Operation op = operation == QueryCase.Operation.CONTAINS && insensitive
                    ? QueryCase.Operation.CONTAINS_INSENSITIVE : operation;
            QueryCase queryCase = new QueryCase(field, value, op);
            if (join != null) queryCase.complex(join);
            result = new DefaultSearchSpecification<T>().addCase(queryCase);
        }
        for (AbstractDataFilter<T> child : and) {
            Specification<T> spec = child.toSpecification(join);
            result = result == null ? spec : result.and(spec);
        }
        for (AbstractDataFilter<T> child : or) {
            Specification<T> spec = child.toSpecification(join);
            result = result == null ? spec : result.or(spec);
        }
        return result == null ? new DefaultSearchSpecification<>() : result;
    }

    private AbstractDataFilter<T> criterion(String field, QueryCase.Operation operation, Object value) {
        if (this.field != null || !and.isEmpty() || !or.isEmpty()) {
            AbstractDataFilter<T> next = new AbstractDataFilter<>();
            next.insensitive = insensitive;
            return and(next.criterion(field, operation, value));
        }
        this.field = field;
        this.operation = operation;
        this.value = value;
        return this;
    }

    /** Moves this node's content into a child, so that a following AND covers the ORs too. */
    private void pushDown() {
        AbstractDataFilter<T> copy = new AbstractDataFilter<>();
        copy.field = field;
        copy.operation = operation;
        copy.value = value;
        copy.insensitive = insensitive;
        copy.and = and;
        copy.or = or;
        field = null;
        operation = null;
        value = null;
        and = new ArrayList<>();
        or = new ArrayList<>();
        and.add(copy);
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public QueryCase.Operation getOperation() {
        return operation;
    }

    public void setOperation(QueryCase.Operation operation) {
        this.operation = operation;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isInsensitive() {
        return insensitive;
    }

    public String getJoinOn() {
        return joinOn;
    }

    public boolean isComplex() {
        return complex;
    }

    public List<AbstractDataFilter<T>> getAnd() {
        return and;
    }

    public void setAnd(List<AbstractDataFilter<T>> and) {
        this.and = and == null ? new ArrayList<>() : and;
    }

    public List<AbstractDataFilter<T>> getOr() {
        return or;
    }

    public void setOr(List<AbstractDataFilter<T>> or) {
        this.or = or == null ? new ArrayList<>() : or;
    }
}

/*
 * Builds one JPA Criteria predicate out of a list of filter cases. addCase appends cases in call
 * order. For each case, toPredicate resolves the field path, converts the case's value to that
 * path's Java type with QueryCase.convert, and turns the operation into a CriteriaBuilder call. It
 * then combines all of the results with AND.
 */
package systems.solririx.shared.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/** The AND of its {@link QueryCase}s as a JPA specification. */
public class DefaultSearchSpecification<T> implements Specification<T> {
    private final List<QueryCase> cases = new ArrayList<>();

    /**
     * Returns this so that calls can be chained, as in spec.addCase(a).addCase(b).
     */
    public DefaultSearchSpecification<T> addCase(QueryCase queryCase) {
        cases.add(queryCase);
        return this;
    }

    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        for (QueryCase c : cases) {
            // A non-null join name goes through root.join, which is an inner join by default, so
            // rows with no joined entity are left out. Each case makes its own join.
            Path<Object> path = c.getJoin() == null ? root.get(c.getField()) : root.join(c.getJoin()).get(c.getField());
            // The value is converted before the switch, so each comparison receives the
            // attribute's own type rather than the raw case value.
            predicates.add(predicate(c, path, QueryCase.convert(c.getValue(), path.getJavaType()), cb));
        }
        // With no cases, cb.and of an empty array is a true conjunction, so the query matches
        // every row.
        return cb.and(predicates.toArray(new Predicate[0]));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Predicate predicate(QueryCase c, Path<Object> path, Object value, CriteriaBuilder cb) {
        Expression comparable = path;
        switch (c.getOperation()) {
            case EQUALS:
                // A null value turns EQUALS into IS NULL, because an SQL comparison with NULL
                // never matches.
                return value == null ? cb.isNull(path) : cb.equal(path, value);
            case NOT_EQUALS:
                return value == null ? cb.isNotNull(path) : cb.notEqual(path, value);
            case CONTAINS:
                // Case-sensitive, unlike the default branch: the value is wrapped in % on both
                // sides.
                return cb.like(path.as(String.class), "%" + value + "%");
            case GREATER:
                return cb.greaterThan(comparable, (Comparable) value);
            case GREATER_EQUALS:
                return cb.greaterThanOrEqualTo(comparable, (Comparable) value);
            case LESS:
                return cb.lessThan(comparable, (Comparable) value);
            case LESS_EQUALS:
                return cb.lessThanOrEqualTo(comparable, (Comparable) value);
            case IN:
                // A single non-collection value falls back to equality. An empty collection gives
                // cb.disjunction(), which is always false, so an empty list matches no rows.
                if (!(value instanceof Collection)) return cb.equal(path, value);
                return ((Collection<?>) value).isEmpty() ? cb.disjunction() : path.in((Collection<?>) value);
            case IS_NULL:
                return cb.isNull(path);
            case IS_NOT_NULL:
                return cb.isNotNull(path);
            default:
                // Any operation not listed above is a case-insensitive contains. Both sides are
                // lowered, the value with Locale.ROOT, so "ABC" matches "xabcx".
                return cb.like(cb.lower(path.as(String.class)), "%" + String.valueOf(value).toLowerCase(Locale.ROOT) + "%");
        }
    }
}

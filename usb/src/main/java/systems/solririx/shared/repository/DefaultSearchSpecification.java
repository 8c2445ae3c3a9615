package systems.solririx.shared.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/** The AND of its {@link QueryCase}s as a JPA specification. */
public class DefaultSearchSpecification<T> implements Specification<T> {
    private final List<QueryCase> cases = new ArrayList<>();

    public DefaultSearchSpecification<T> addCase(QueryCase queryCase) {
        cases.add(queryCase);
        return this;
    }

    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        List<Predicate> predicates = new ArrayList<>();
        for (QueryCase c : cases) {
            Path<Object> path = c.getJoin() == null ? root.get(c.getField()) : root.join(c.getJoin()).get(c.getField());
            Object value = c.getValue();
            switch (c.getOperation()) {
                case EQUALS:
                    predicates.add(value == null ? cb.isNull(path) : cb.equal(path, value));
                    break;
                case NOT_EQUALS:
                    predicates.add(value == null ? cb.isNotNull(path) : cb.notEqual(path, value));
                    break;
                default:
                    predicates.add(cb.like(cb.lower(path.as(String.class)),
                            "%" + String.valueOf(value).toLowerCase(Locale.ROOT) + "%"));
            }
        }
        return cb.and(predicates.toArray(new Predicate[0]));
    }
}

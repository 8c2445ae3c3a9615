package systems.solririx.shared.service;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.postgres.service.PaginationService;
import systems.solririx.shared.repository.AbstractDataFilter;

/**
 * The scopes of the program. The bean is systems.solririx.shared.scopes.service.ScopeService (or
 * the program's subclass of it); this generic class holds the lookups of both names.
 *
 * @param <M> the scope entity
 */
public class ScopeService<M extends ScopeModel> extends PaginationService<M> {

    public ScopeService(WebContext context) {
        super(context);
    }

    /**
     * The scope of this name; with fullAccess any scope, else one the user may see
     * (addSelfSpecWithUserScopes). Null when there is none, or no user without fullAccess.
     */
    public M findByName(String name, Long userId, boolean fullAccess) {
        if (name == null || !fullAccess && userId == null) return null;
        AbstractDataFilter<M> filter = getFilterImpl().eq("name", name);
        if (!fullAccess) filter.and(addSelfSpecWithUserScopes(userId));
        return filteredFirst(filter).orElse(null);
    }

    /** The scopes the user may see: here those it created (a program adds its memberships). */
    public AbstractDataFilter<M> addSelfSpecWithUserScopes(Long userId) {
        return getSelfCreatedItems(userId);
    }
}

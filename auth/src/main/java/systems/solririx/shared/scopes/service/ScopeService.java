package systems.solririx.shared.scopes.service;

import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.scopes.form.ScopeForm;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.repository.ScopeRepo;

/**
 * The framework's scope service (bean "scopeService"): systems.solririx.shared.service.ScopeService
 * over the scope entity. A program's @Primary subclass (auth: AuthScopeService) takes its place
 * for both names.
 */
@Service
@DataRetrieverDescription(model = ScopeModel.class, form = ScopeForm.class, repo = ScopeRepo.class)
public class ScopeService extends systems.solririx.shared.service.ScopeService<ScopeModel> {

    public ScopeService(WebContext context) {
        super(context);
    }
}

/*
 * Gives administrators an endpoint under /api/v3/auth/scopes that issues a new token for one
 * scope. The request carries the scope id in its path. The controller resolves AuthScopeService on
 * each call and asks it to regenerate the token. The returned ScopeModel is turned into a
 * ScopeForm by the Transformable toForm conversion and sent back as JSON with status 200.
 */
package systems.solririx.auth.controller;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.items.Transformable;
import systems.solririx.shared.exceptions.ItemDoesNotContainsIdValueException;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.UnmodifiedItemSaveAttemptException;
import systems.solririx.shared.scopes.form.ScopeForm;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.service.ScopeService;
import systems.solririx.shared.utils.ApplicationContext;

@RestController
@WebFormsSupport(ScopeService.class)
@RequestMapping("/api/v3/auth/scopes")
public class ScopeFunctionsController extends ApplicationContext
    implements Transformable<ScopeModel, ScopeForm> {

    public ScopeFunctionsController(WebContext context) {
        super(context);
    }

    /**
     * Only the ROLE_ADMIN role is named for this route. The id is taken from the path as a String
     * and passed on unchanged.
     */
    @WithRole("ROLE_ADMIN")
    @GetMapping(value = "/regenerate_token/id/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ScopeForm> regenerateToken(
            @PathVariable String id)
            throws ItemForAddContainsIdException, ItemDoesNotContainsIdValueException, UnmodifiedItemSaveAttemptException,
            ItemNotFoundException {
        // The declared add, id, save and not-found exceptions are not caught here, so any of them
        // thrown by the service reaches the caller before a response is built.
        return ResponseEntity.ok(
                toForm(getBean(AuthScopeService.class).regenerateToken(id))
        );
    }

}

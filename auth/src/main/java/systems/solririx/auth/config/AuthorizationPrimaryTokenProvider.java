/*
 * Supplies the primary token provider, which reads each scope's secret key from the stored scope
 * record.
 */
package systems.solririx.auth.config;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.utils.TokenProviderClient;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.service.ScopeService;

@Service
@Primary
public class AuthorizationPrimaryTokenProvider extends TokenProviderClient {

    public AuthorizationPrimaryTokenProvider(WebContext context) {
        super(context);
    }


    @Override
    public String getSecretKey(String scope) {
        // The ScopeService bean is fetched from the context on every call.
        return getContext().getBean(ScopeService.class).findByName(scope, null, true).getSecretKey();
    }
}

package systems.solririx.auth.service;

import org.springframework.stereotype.Service;

import systems.solririx.auth.form.ServerConfigForm;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.servers.model.ServerConfig;
import systems.solririx.shared.servers.repository.ServerConfigRepo;

/**
 * The program's server configurations (ServerController): the framework's ServerConfigService as
 * the bean, so the LDAP logins read what the controller writes.
 */
@Service
@DataRetrieverDescription(model = ServerConfig.class, form = ServerConfigForm.class, repo = ServerConfigRepo.class)
public class ServerConfigService extends systems.solririx.shared.servers.service.ServerConfigService {

    public ServerConfigService(WebContext context) {
        super(context);
    }
}

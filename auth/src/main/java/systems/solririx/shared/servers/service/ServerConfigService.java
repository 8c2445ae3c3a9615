package systems.solririx.shared.servers.service;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.postgres.service.PaginationService;
import systems.solririx.shared.servers.model.ServerConfig;
import systems.solririx.shared.servers.repository.ServerConfigRepo;

/**
 * The outside servers a program talks to, stored by ServerConfigRepo. The program registers its
 * subclass as the bean (auth: systems.solririx.auth.service.ServerConfigService), which also serves
 * its server pages.
 */
public class ServerConfigService extends PaginationService<ServerConfig> {

    public ServerConfigService(WebContext context) {
        super(context);
    }

    @Override
    public ServerConfigRepo getRepository() {
        return getBean(ServerConfigRepo.class);
    }
}

/*
 * Guards saves of server configurations: an active config is refused while another active one of
 * its type exists, and otherwise the shared AddEditFormService save runs.
 */
package systems.solririx.usb.auth.service;

import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.OperationNotAllowedException;
import systems.solririx.shared.service.AddEditFormService;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.entity.ServerConfig;
import systems.solririx.usb.auth.entity.ServerConfigForm;
import systems.solririx.usb.auth.repository.ServerConfigRepo;

/** Server configurations; at most one of each type is active. */
@Service
@DataRetrieverDescription(model = ServerConfig.class, form = ServerConfigForm.class, repo = ServerConfigRepo.class)
public class ServerConfigService extends PaginationService<ServerConfig> implements AddEditFormService<ServerConfig> {
    public ServerConfigService(WebContext context) {
        super(context);
    }

    @Override
    public ServerConfigRepo getRepository() {
        return (ServerConfigRepo) super.getRepository();
    }

    @Override
    public ServerConfig save(ServerConfig object, boolean edit) {
        // A new config with a null id checks for any active one of its type, while an edited one
        // excludes its own id, so re-saving the active config passes. Configs that are inactive,
        // or whose active flag is null, skip the check. Example: saving a second active config of
        // a type that already has one throws OperationNotAllowedException.
        if (Boolean.TRUE.equals(object.getActive()) && (object.getId() == null
                ? getRepository().existsByTypeAndActiveIsTrue(object.getType())
                : getRepository().existsByTypeAndActiveIsTrueAndIdNot(object.getType(), object.getId()))) {
            throw new OperationNotAllowedException("Another active server of this type exists");
        }
        return AddEditFormService.super.save(object, edit);
    }
}

/*
 * Provides the admin list, add and edit pages for server configuration records through the shared
 * form support, backed by ServerConfigService.
 */
package systems.solririx.usb.auth.pages;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.usb.auth.SecurityBasedPage;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.entity.ServerConfig;
import systems.solririx.usb.auth.entity.ServerConfigForm;
import systems.solririx.usb.auth.service.ServerConfigService;

@Controller
@WebFormsSupport( value = ServerConfigService.class, enableEdit = true, enableList = true, enableAdd = true)
@RequestMapping("/admin/servers")
public class ServerConfigPage extends SecurityBasedPage<ServerConfig, ServerConfigForm> {
    public ServerConfigPage(WebContext context) {
        super(context);
    }

    @Override
    public void prePageCheck(Long id){
        // The SecurityUtils bean is looked up from the context on each call rather than held in a
        // field.
        if(!getContext().getBean(SecurityUtils.class).isAdmin()){
            throw new AccessDeniedException("You should be admin to access here");
        }
    }
}

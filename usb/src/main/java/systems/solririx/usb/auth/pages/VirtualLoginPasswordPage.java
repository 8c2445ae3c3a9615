/*
 * Provides list, add, edit and one-time view pages for virtual login records, backed by
 * VirtualLoginPasswordService. A form without an id does not go through the generic save. It
 * creates a record through VirtualLoginPasswordController and redirects straight to its view page.
 * The view page shows each record only until its viewed flag is set, and it sets that flag itself,
 * so the order of reading, copying and marking matters.
 */
package systems.solririx.usb.auth.pages;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Id;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.annotations.security.SelfOnlyRole;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.utils.bean_copier.BeanCopier;
import systems.solririx.usb.auth.SecurityBasedPage;
import systems.solririx.usb.auth.controller.VirtualLoginPasswordController;
import systems.solririx.usb.auth.entity.VirtualLoginPassword;
import systems.solririx.usb.auth.entity.VirtualLoginPasswordForm;
import systems.solririx.usb.auth.service.VirtualLoginPasswordService;

@Controller
@WebFormsSupport(enableList = true, enableEdit = true, enableAdd = true, value = VirtualLoginPasswordService.class)
@RequestMapping("/auth/vlp")
@Secured
public class VirtualLoginPasswordPage extends SecurityBasedPage<VirtualLoginPassword, VirtualLoginPasswordForm> {

    public VirtualLoginPasswordPage(WebContext context) {
        super(context);
    }

    @Override
    public String addJob(
            String message,
            Model model
    ) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        return super.addJob(message, model);
    }

    @Override
    @WithRole
    public String addJob(VirtualLoginPasswordForm virtualLoginPasswordForm) {
        // A missing id means a new record. It is created by the controller rather than from the
        // form's fields, and the user is sent to its view page, so the one-time display happens
        // right after creation.
        if (virtualLoginPasswordForm.getId() == null) {
            try {
                VirtualLoginPassword res = getBean(VirtualLoginPasswordController.class).create();
                return WebConstants.asRedirect(getPath(), "/view/" + res.getId());
            } catch (Exception e) {
                return WebConstants.withMessage("pages.auth.vlp.error_on_creating_virtual_user",
                        getPath() + "/add");
            }
        }
        // Forms that carry an id are saved by the parent as usual.
        return super.addJob(virtualLoginPasswordForm);
    }

    @GetMapping("/view/{id}")
    @WithRole
    @SelfOnlyRole
    public String view(@PathVariable("id") @Id Long id, Model model) {
        VirtualLoginPassword loginPassword = getService().findByIdOrThrow(id);
        if (loginPassword.getViewed()) {
            throw new AccessDeniedException("Item has already been displayed once." +
                    " Create a new one and disable this if you have security issues");
        }
        // The model receives the object returned by BeanCopier.copy rather than the loaded record.
        VirtualLoginPassword toSend = getBean(BeanCopier.class).copy(loginPassword, VirtualLoginPassword.class);
        model.addAttribute("item", toSend);
        // Marking happens after the model is filled, so this request still renders the item and
        // later requests for the id are refused.
        getService().markViewed(loginPassword);
        return WebConstants.asPage(getPath(), "/view");
    }

    @Override
    public VirtualLoginPasswordService getService() {
        return (VirtualLoginPasswordService) super.getService();
    }

    /**
     * Type ADD gets the add crumb and any other type the list crumb. Each is a single-entry
     * immutable map.
     */
    public Map<String, String> createBreadCrumbs(int type, Long id) {
        if (type == ADD) {
            return Collections.singletonMap("pages.auth.vlp.add", getPath() + "/add");
        }
        return Collections.singletonMap("pages.auth.vlp.list", getPath() + "/list");
    }
}

package systems.solririx.shared.controller.forms;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestParam;

import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.FormField;
import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/** The generic list page: one page of the items as forms, newest first unless ordered. */
public interface ListFormSupport<POJO extends BaseEntity, FORM extends DefaultForm> extends PageSupport<POJO, FORM> {

    default String getData(Model model,
                           @RequestParam(name = "page", required = false) Optional<Integer> page,
                           @RequestParam(name = "size", required = false) Optional<Integer> size,
                           @RequestParam(name = "message", required = false) String message,
                           @RequestParam(name = "orderBy", required = false) Optional<String> orderBy,
                           @RequestParam(name = "asc", required = false) Optional<Boolean> asc) {
        prePageCheck(null);
        Sort sort = orderBy.map(field -> Sort.by(asc.orElse(true) ? Sort.Direction.ASC : Sort.Direction.DESC, field))
                .orElse(Sort.by(Sort.Direction.DESC, "id"));
        Page<POJO> data = pageService().find(null, size.orElse(AbstractService.DEFAULT_PAGE_SIZE), sort, page.orElse(0));
        BeanCopier copier = getBean(BeanCopier.class);
        model.addAttribute("items", data.map(item -> copier.copy(item, getFormClass())));
        model.addAttribute("fields", FormField.of(getFormClass()));
        model.addAttribute("crumbs", createBreadCrumbs(LIST, null));
        model.addAttribute("path", getPath());
        if (message != null) model.addAttribute("message", message);
        return WebConstants.asPage("/forms", "/list");
    }
}

/*
 * Builds one page of the generic list: checks access, picks the sort and loads a page of items. It
 * then copies each item into its form and turns each form into a row of column values for the
 * view.
 */
package systems.solririx.shared.controller.forms;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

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

/**
 * The generic list page: one page of the items as forms, newest first unless ordered by one of
 * the list's columns (orderBy, asc; another name keeps the default order).
 */
public interface ListFormSupport<POJO extends BaseEntity, FORM extends DefaultForm> extends PageSupport<POJO, FORM> {

    default String getData(Model model,
                           @RequestParam(name = "page", required = false) Optional<Integer> page,
                           @RequestParam(name = "size", required = false) Optional<Integer> size,
                           @RequestParam(name = "message", required = false) String message,
                           @RequestParam(name = "orderBy", required = false) Optional<String> orderBy,
                           @RequestParam(name = "asc", required = false) Optional<Boolean> asc) {
        prePageCheck(null);
        List<FormField> columns = FormField.columns(getFormClass());
        // orderBy is kept only when it names one of the list's columns: orderBy=name with a name
        // column sorts by name, and any other value is dropped.
        Optional<String> order = orderBy.filter(field -> columns.stream().anyMatch(c -> c.getName().equals(field)));
        // A kept column sorts ascending unless asc=false; without one the order is id descending.
        Sort sort = order.map(field -> Sort.by(asc.orElse(true) ? Sort.Direction.ASC : Sort.Direction.DESC, field))
                .orElse(Sort.by(Sort.Direction.DESC, "id"));
        BeanCopier copier = getBean(BeanCopier.class);
        // Page numbers start at 0; a missing page or size means the first page or the service's
        // default size.
        Page<FORM> data = pageService().find(null, size.orElse(AbstractService.DEFAULT_PAGE_SIZE), sort, page.orElse(0))
                .map(item -> copier.copy(item, getFormClass()));
        List<Map<String, Object>> rows = data.getContent().stream()
                .map(form -> FormField.row(form, columns, getContext())).collect(Collectors.toList());
        model.addAttribute("items", data);
        model.addAttribute("rows", rows);
        model.addAttribute("fields", columns);
        model.addAttribute("crumbs", createBreadCrumbs(LIST, null));
        model.addAttribute("path", getPath());
        // Null when orderBy was absent or dropped.
        model.addAttribute("orderBy", order.orElse(null));
        model.addAttribute("asc", asc.orElse(true));
        // The page size as applied, so a default size is reported too.
        model.addAttribute("size", data.getSize());
        // Flags for the add and edit actions follow @WebFormsSupport through isEnabled.
        model.addAttribute("canAdd", isEnabled(ADD));
        model.addAttribute("canEdit", isEnabled(EDIT));
        if (message != null) model.addAttribute("message", message);
        return WebConstants.asPage("/forms", "/list");
    }
}

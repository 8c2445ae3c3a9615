/*
 * Default REST endpoints a controller gains by implementing this interface, each reaching the
 * service and beans through the Serviceable methods. The form class is the implementing class's
 * second type argument, read by ItemsSupport.typeArgument, and that one class shapes the listed
 * forms, the form description and the search rows. The list endpoint builds an optional id filter
 * and a page request, queries the service's repository, and converts the page's entities to forms
 * with BeanCopier.
 */
package systems.solririx.shared.controller.items;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import systems.solririx.shared.controller.forms.Serviceable;
import systems.solririx.shared.controller.items.magic.MagicRequest;
import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.utils.GeneratedPojoList;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/**
 * REST: GET {path}/list — one page of the items (ids from "from" on), as forms, in id order;
 * GET {path}/form — the description of the list and form (GeneratedPojoList); POST {path}/data —
 * a search (MagicRequest) whose rows are the forms as maps.
 */
public interface ListItemController<POJO, FORM> extends Serviceable {

    @GetMapping("/list")
    @SuppressWarnings({"unchecked", "rawtypes"})
    default ResponseEntity<List<FORM>> get(@RequestParam(name = "from", required = false) Long from,
                                           @RequestParam(name = "limit", required = false) Integer limit,
                                           @RequestParam(name = "page", required = false) Integer page) {
        AbstractService service = getService();
        // With no "from" there is no filter at all; otherwise only rows with id at least "from"
        // match, e.g. from=50 keeps ids 50, 51 and up.
        Specification spec = from == null ? null : (root, query, cb) -> cb.greaterThanOrEqualTo(root.get("id"), from);
        // Missing page means the first page (0) and a missing limit means the service default;
        // Spring's PageRequest.of rejects a negative page or a limit below 1 with
        // IllegalArgumentException. Sorting by id ascending keeps pages stable, so page=2,
        // limit=20 skips the first 40 matching ids.
        PageRequest request = PageRequest.of(page == null ? 0 : page, limit == null ? AbstractService.DEFAULT_PAGE_SIZE : limit,
                Sort.by("id"));
        // The filter decides which findAll overload runs; getContent keeps only the rows, so the
        // client gets no total count.
        List<?> items = (spec == null ? service.getRepository().findAll(request) : service.getRepository().findAll(spec, request)).getContent();
        // Index 1 selects FORM, the class each entity is copied into.
        return ResponseEntity.ok(ItemsSupport.toForms(items, ItemsSupport.typeArgument(this, ListItemController.class, 1),
                getBean(BeanCopier.class)));
    }

    @GetMapping("/form")
    default GeneratedPojoList fetchForm() {
        return GeneratedPojoList.of(ItemsSupport.typeArgument(this, ListItemController.class, 1));
    }

    @PostMapping("/data")
    default Page<Map<String, Object>> fetchData(@RequestBody MagicRequest request) {
        return ItemsSupport.search(getService(), request, ItemsSupport.typeArgument(this, ListItemController.class, 1),
                getBean(BeanCopier.class));
    }
}

package systems.solririx.shared.controller.forms;

import java.util.Map;

/** Breadcrumb links of a page: message key to URL. */
public interface BreadCrumbs {
    /** Page types passed to createBreadCrumbs. */
    int ADD = 1;
    int LIST = 2;
    int EDIT = 3;
    int CUSTOM = 5;

    Map<String, String> createBreadCrumbs(int type, Long id);
}

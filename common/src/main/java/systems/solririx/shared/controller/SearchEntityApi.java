package systems.solririx.shared.controller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import systems.solririx.shared.exceptions.ItemNotFoundException;

/**
 * A search handler whose first argument is a type key; the keys are registered with the service
 * that searches them. The security aspect checks permissions against that service.
 */
public interface SearchEntityApi {
    Map<String, SearcherInfo> SEARCHERS = new ConcurrentHashMap<>();

    static void registerSearch(String type, SearcherInfo info) {
        SEARCHERS.put(type, info);
    }

    /** The service class registered for the type; ItemNotFoundException for an unknown type. */
    static Class<?> findServiceByType(String type) {
        SearcherInfo info = SEARCHERS.get(type);
        if (info == null) throw new ItemNotFoundException("No search registered for type " + type);
        return info.getServiceClass();
    }
}

package systems.solririx.shared.controller;

/** A search type key and the service class whose items it searches. */
public class SearcherInfo {
    private final String type;
    private final Class<?> serviceClass;

    public SearcherInfo(String type, Class<?> serviceClass) {
        this.type = type;
        this.serviceClass = serviceClass;
    }

    public String getType() {
        return type;
    }

    public Class<?> getServiceClass() {
        return serviceClass;
    }
}

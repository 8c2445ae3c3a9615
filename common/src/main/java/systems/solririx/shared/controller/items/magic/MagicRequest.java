package systems.solririx.shared.controller.items.magic;

import java.util.ArrayList;
import java.util.List;

import systems.solririx.shared.repository.AbstractDataFilter;

/**
 * A search: the filter cases (all must match), the page (0-based; 0 when unset), the page size
 * (the service's default when unset) and the sort property with its direction.
 */
public class MagicRequest {
    private List<AbstractDataFilter<?>> cases = new ArrayList<>();
    private Integer page;
    private Integer limit;
    private String orderBy;
    private Boolean asc;

    public List<AbstractDataFilter<?>> getCases() {
        return cases;
    }

    public void setCases(List<AbstractDataFilter<?>> cases) {
        this.cases = cases == null ? new ArrayList<>() : cases;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Boolean getAsc() {
        return asc;
    }

    public void setAsc(Boolean asc) {
        this.asc = asc;
    }
}

/*
 * Plain JSON holder for one page of items with its paging numbers. Nothing here fills or checks
 * the fields, so the caller keeps them consistent, e.g. numberOfElements equal to the size of
 * content. Each field has a plain getter and setter.
 */
package systems.solririx.shared.pages;

import java.util.ArrayList;
import java.util.List;

/** A page of items as JSON: the items with the numbers of a Spring Data page. */
public class CustomPage<T> {
    private int totalPages;
    private int totalElements;
    private int number;
    private int size;
    private int numberOfElements;
    private boolean hasPreviousPage;
    private boolean hasNextPage;
    private boolean hasContent;
    /**
     * Starts as an empty list, so an unfilled page serializes with an empty content array.
     */
    private List<T> content = new ArrayList<>();

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalElements() {
        return totalElements;
    }

    public void setTotalElements(int totalElements) {
        this.totalElements = totalElements;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getNumberOfElements() {
        return numberOfElements;
    }

    public void setNumberOfElements(int numberOfElements) {
        this.numberOfElements = numberOfElements;
    }

    /**
     * The "is" prefix on a boolean getter gives the bean property name hasPreviousPage, which JSON
     * output uses; the next two getters follow the same pattern.
     */
    public boolean isHasPreviousPage() {
        return hasPreviousPage;
    }

    public void setHasPreviousPage(boolean hasPreviousPage) {
        this.hasPreviousPage = hasPreviousPage;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public boolean isHasContent() {
        return hasContent;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public List<T> getContent() {
        return content;
    }

    /**
     * Stores the list as given, including null.
     */
    public void setContent(List<T> content) {
        this.content = content;
    }
}

package systems.solririx.shared.pages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/** A Spring Data page whose content list may be changed after the query (e.g. to mask values). */
public class EditablePage<T> extends PageImpl<T> {
    private final List<T> items;

    public EditablePage(List<T> content, Pageable pageable, long total) {
        super(content, pageable, total);
        this.items = new ArrayList<>(content);
    }

    @Override
    public List<T> getContent() {
        return items;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}

package systems.solririx.shared.pojo_form;

/** One option of a select field: the label shown and the value stored. */
public class ItemValue<T> {
    private final String label;
    private final T value;

    public ItemValue(String label, T value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public T getValue() {
        return value;
    }
}

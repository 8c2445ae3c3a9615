package systems.solririx.shared.controller.items;

import systems.solririx.shared.utils.bean_copier.BeanCopier;

/** Turns an item into its form (the controller's second type argument) through BeanCopier. */
public interface Transformable<POJO, FORM> {

    <T> T getBean(Class<T> type);

    @SuppressWarnings("unchecked")
    default FORM toForm(POJO item) {
        return (FORM) getBean(BeanCopier.class).copy(item, ItemsSupport.typeArgument(this, Transformable.class, 1));
    }
}

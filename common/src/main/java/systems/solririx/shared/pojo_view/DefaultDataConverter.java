package systems.solririx.shared.pojo_view;

import systems.solririx.shared.config.WebContext;

/** Converts a stored value into the value shown in lists. */
public interface DefaultDataConverter<A, B> {
    B convert(A object, String field, WebContext.LocalWebContext ctx);
}

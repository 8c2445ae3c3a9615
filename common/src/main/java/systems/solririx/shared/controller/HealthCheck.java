package systems.solririx.shared.controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Problems with outside servers seen while running (e.g. a refused mail login), newest last. */
public final class HealthCheck {
    public static final List<ServerErrorResponse> errors = new CopyOnWriteArrayList<>();

    private HealthCheck() {
    }
}

package systems.solririx.shared.config;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Builds the view names and redirects that handlers return. */
public final class WebConstants {
    public static final String REDIRECT = "redirect:";

    private WebConstants() {
    }

    /**
     * The template of a page: folder and page joined, with doubled, leading and trailing slashes
     * removed; ("/index/", "index") and ("/index", "/index") both give "index/index".
     */
    public static String asPage(String folder, String page) {
        String path = (folder + "/" + page).replaceAll("/{2,}", "/");
        if (path.startsWith("/")) path = path.substring(1);
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    public static String asRedirect(String path, String rest) {
        return REDIRECT + path + rest;
    }

    /**
     * A redirect to the target (made one when it is not) that carries the message as the request
     * parameter "message", URL-encoded.
     */
    public static String withMessage(String message, String target) {
        String url = target.startsWith(REDIRECT) ? target : REDIRECT + target;
        return url + (url.contains("?") ? "&" : "?") + "message="
                + URLEncoder.encode(String.valueOf(message), StandardCharsets.UTF_8);
    }
}

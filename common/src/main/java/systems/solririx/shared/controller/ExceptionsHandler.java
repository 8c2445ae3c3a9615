/*
 * Maps runtime exceptions from controllers to responses, choosing the status first and the
 * response shape second. statusOf looks up the exception's class and its superclasses in a static
 * register filled at class load, then falls back to @ResponseStatus. handle uses that status, or
 * the one a StatusException carries. isRest picks JSON or a page from the matched handler method
 * or, failing that, the Accept header. Only page requests with 401 touch the session, through
 * rememberWantedPage.
 */
package systems.solririx.shared.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import io.jsonwebtoken.JwtException;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;
import org.springframework.web.util.UriComponents;

import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.exceptions.DeleteNotPossibleException;
import systems.solririx.shared.exceptions.ItemDoesNotContainsIdValueException;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.shared.exceptions.OperationNotAllowedException;
import systems.solririx.shared.exceptions.StandardException;
import systems.solririx.shared.exceptions.StatusException;
import systems.solririx.shared.exceptions.TransformException;
import systems.solririx.shared.exceptions.UnmodifiedItemSaveAttemptException;
import systems.solririx.shared.exceptions.ValidationFailedException;

/**
 * The one handler of the framework's exceptions. A REST caller (a @ResponseBody or ResponseEntity
 * handler) gets the exception's HTTP status with JSON {status, error, message}. A page user who
 * needs a login is redirected to /client_login, the wanted page (GET) kept in the session
 * attribute "redirect"; a refused login goes to /client_login with user_not_found; anything else
 * is the "error" view with the message and status. A program's own exception gets its status by
 * register or by @ResponseStatus on its class; a StatusException carries its own status; a
 * ValidationFailedException adds the messages by field as "data". Exceptions with none of these are
 * left to Spring's default handling.
 */
@ControllerAdvice
public class ExceptionsHandler {
    /**
     * Login page that both the 401 redirect and the refused-login page go to.
     */
    public static final String LOGIN_PAGE = "/client_login";
    /**
     * Session attribute key under which the wanted GET page is stored before a login redirect.
     */
    public static final String REDIRECT_ATTRIBUTE = "redirect";
    /**
     * Message key passed to the login page when an AuthorizationFailedException reaches a page
     * request.
     */
    public static final String LOGIN_REFUSED_MESSAGE = "user_not_found";

    /**
     * Exception class to status, keyed by exact class; static and shared by every instance, filled
     * first by the static block and later by register.
     */
    private static final Map<Class<? extends Throwable>, HttpStatus> STATUS = new LinkedHashMap<>();

    static {
        // 401 for no login or an unusable token; on a page request these become a login redirect
        // instead of an error page.
        register(AuthorizationNotFoundException.class, HttpStatus.UNAUTHORIZED);
        register(JwtException.class, HttpStatus.UNAUTHORIZED);
        // 403 for a known but refused caller; of these, only AuthorizationFailedException goes
        // back to the login page on a page request.
        register(AuthorizationFailedException.class, HttpStatus.FORBIDDEN);
        register(AccessDeniedException.class, HttpStatus.FORBIDDEN);
        register(ItemNotUserException.class, HttpStatus.FORBIDDEN);
        register(OperationNotAllowedException.class, HttpStatus.FORBIDDEN);
        register(ItemNotFoundException.class, HttpStatus.NOT_FOUND);
        register(ItemForAddContainsIdException.class, HttpStatus.BAD_REQUEST);
        register(ValidationFailedException.class, HttpStatus.BAD_REQUEST);
        register(ItemDoesNotContainsIdValueException.class, HttpStatus.BAD_REQUEST);
        register(UnmodifiedItemSaveAttemptException.class, HttpStatus.BAD_REQUEST);
        register(TransformException.class, HttpStatus.BAD_REQUEST);
        // Any subclass of StandardException without a nearer registered class gets 400 from this
        // entry.
        register(StandardException.class, HttpStatus.BAD_REQUEST);
        register(DeleteNotPossibleException.class, HttpStatus.CONFLICT);
    }

    /** Adds an exception class (and its subclasses) to the handled ones. */
    public static synchronized void register(Class<? extends Throwable> type, HttpStatus status) {
        // Registering the same class again replaces its status.
        STATUS.put(type, status);
    }

    public static HttpStatus statusOf(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            HttpStatus status = STATUS.get(c);
            if (status != null) return status;
        }
        ResponseStatus annotated = AnnotatedElementUtils.findMergedAnnotation(type, ResponseStatus.class);
        return annotated == null ? null : annotated.code();
    }

    /**
     * Catches only RuntimeException and its subclasses; checked exceptions never reach this
     * method.
     */
    @ExceptionHandler(RuntimeException.class)
    public ModelAndView handle(RuntimeException exception, NativeWebRequest request) {
        // A StatusException's own status takes precedence over the register and any annotation.
        HttpStatus status = exception instanceof StatusException
                ? ((StatusException) exception).getStatus() : statusOf(exception.getClass());
        // No status found, or a StatusException returning null: the exception is thrown on
        // unchanged.
        if (status == null) throw exception;
        String message = exception.getMessage();
        // REST callers get JSON whatever the status; the redirect cases below apply to pages only.
        if (isRest(request)) {
            ModelAndView json = new ModelAndView(new MappingJackson2JsonView());
            json.addObject("status", status.value());
            // JSON names the simple class, e.g. ItemNotFoundException, while the page view uses
            // the reason phrase, e.g. Not Found.
            json.addObject("error", exception.getClass().getSimpleName());
            json.addObject("message", message);
            // A ValidationFailedException with no context still gets a JSON body, just without
            // data.
            if (exception instanceof ValidationFailedException && ((ValidationFailedException) exception).getContext() != null) {
                json.addObject("data", ((ValidationFailedException) exception).getContext().getData());
            }
            // Sets the HTTP status of the response itself; the status field in the body alone
            // would leave the response at 200.
            json.setStatus(status);
            return json;
        }
        // Any 401 on a page, registered or from a StatusException, sends the user to the login
        // page instead of the error view.
        if (status == HttpStatus.UNAUTHORIZED) {
            rememberWantedPage(request);
            return new ModelAndView(WebConstants.asRedirect(LOGIN_PAGE, ""));
        }
        // Checked by type, not by status, so other 403 exceptions fall through to the error view.
        if (exception instanceof AuthorizationFailedException) {
            return new ModelAndView(WebConstants.withMessage(LOGIN_REFUSED_MESSAGE, LOGIN_PAGE));
        }
        ModelAndView page = new ModelAndView("error");
        page.addObject("status", status.value());
        page.addObject("error", status.getReasonPhrase());
        page.addObject("message", message);
        page.setStatus(status);
        return page;
    }

    private boolean isRest(NativeWebRequest request) {
        Object handler = request.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        if (handler instanceof HandlerMethod) {
            HandlerMethod method = (HandlerMethod) handler;
            // A method-level @ResponseBody counts as REST, as does one on the controller class,
            // including as a meta-annotation as on @RestController. So does a declared return type
            // of ResponseEntity or a subclass.
            return method.hasMethodAnnotation(ResponseBody.class)
                    || AnnotatedElementUtils.hasAnnotation(method.getBeanType(), ResponseBody.class)
                    || ResponseEntity.class.isAssignableFrom(method.getReturnType().getParameterType());
        }
        // Without a matched controller method the Accept header decides: application/json gives
        // true, text/html,application/json gives false, and a missing header gives false.
        String accept = request.getHeader("Accept");
        return accept != null && accept.contains("json") && !accept.contains("html");
    }

    private void rememberWantedPage(NativeWebRequest request) {
        // Only GET pages are remembered, since redirecting back after login issues a GET.
        if (!(request instanceof ServletWebRequest) || !HttpMethod.GET.equals(((ServletWebRequest) request).getHttpMethod())) {
            return;
        }
        UriComponents uri = ServletUriComponentsBuilder.fromCurrentRequest().build();
        // Path and query only, without scheme or host: a request for /orders/list?page=2 stores
        // /orders/list?page=2, and one without a query stores just the path.
        String wanted = uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
        request.setAttribute(REDIRECT_ATTRIBUTE, wanted, RequestAttributes.SCOPE_SESSION);
    }
}

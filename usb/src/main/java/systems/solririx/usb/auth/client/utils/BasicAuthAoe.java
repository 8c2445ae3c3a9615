/*
 * Checks roles before public methods of @Secured classes run, but only for methods carrying
 * WithRole, WithRoles or SelfOnlyRole. It first validates the request's token against the
 * annotated roles plus the subclass's additionalRoles. For SelfOnlyRole methods it then loads the
 * entity named by the id argument, through the service that the class's @WebFormsSupport names,
 * and checks it against the current user. Subclasses supply additionalRoles and act as the
 * concrete aspect.
 */
package systems.solririx.usb.auth.client.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Id;
import systems.solririx.shared.annotations.security.SelfOnlyRole;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.annotations.security.WithRoles;
import systems.solririx.shared.annotations.security.selfchecker.AbstractSelfChecker;
import systems.solririx.shared.annotations.security.selfchecker.NoChecker;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;

/**
 * Abstract, so its advice takes effect only through a concrete subclass registered as a bean, such
 * as the aop class in AuthApp.
 */
@Aspect
public abstract class BasicAuthAoe extends ApplicationContext {
    private static final Logger log = LoggerFactory.getLogger(BasicAuthAoe.class);
    /**
     * Used for the main role check and also for the trial check of WithRole.or.
     */
    private final TokenValidator tokenValidator;

    public BasicAuthAoe(TokenValidator tokenValidator, WebContext context) {
        super(context);
        log.info("Initializing Basic auth... ");
        this.tokenValidator = tokenValidator;
    }

    @Pointcut("execution(public * *(..))")
    public void anyPublicMethod() {
    }

    @Pointcut("@within(systems.solririx.shared.annotations.security.Secured)")
    public void withinSecuredClass() {
    }

    /**
     * Methods without any of the three annotations return at once, so their calls go through
     * unchecked.
     */
    @Before("anyPublicMethod() &&  withinSecuredClass()")
    public void beforeAdvice(final JoinPoint joinPoint) {
        final MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        final Method method = signature.getMethod();
        if (method.getAnnotation(WithRole.class) == null && method.getAnnotation(WithRoles.class) == null
                && method.getAnnotation(SelfOnlyRole.class) == null) return;
        log.info("In method: " + method.getName());
        final Object[] values = joinPoint.getArgs();
        final Object target = joinPoint.getTarget();
        // Roles are checked before checkSelf, so a caller without the roles fails before any
        // entity is loaded.
        runAllSecurityAnnotations(method, values, target);
        checkSelf(method, target, values);
    }


    @SneakyThrows
    private void checkSelf(final Method method, final Object target, final Object[] values) {
        // Fetched on every advised call, even when the next line returns because there is no
        // SelfOnlyRole.
        SecurityUtils utils = getContext().getBean(SecurityUtils.class);
        if (method.getAnnotation(SelfOnlyRole.class) == null) return;
        final WebFormsSupport ann = target.getClass().getAnnotation(WebFormsSupport.class);
        if (ann == null)
            throw new IllegalArgumentException("Self check can be applied to object that contains interface RepoService ");
        Parameter[] parameters = method.getParameters();
        if (parameters == null || parameters.length == 0)
            throw new IllegalArgumentException("Self role without ID detection, very strange....");
        int arg = -1;
        // A method with a single parameter uses it as the id even without @Id. With more
        // parameters, one of them must carry @Id, or the check below throws.
        if (parameters.length == 1) arg = 0;
        Id idAnnotation = null;
        // the first parameter marked with @Id wins
        for (int i = 0, parametersLength = parameters.length; i < parametersLength; i++) {
            final Parameter p = parameters[i];
            if (p.getAnnotation(Id.class) == null) continue;
            arg = i;
            idAnnotation = p.getAnnotation(Id.class);
            break;
        }
        if (arg == -1) throw new IllegalArgumentException("NO @ID for the argument, haven't your forgot to add one? " + method);
        // The service is the bean named by @WebFormsSupport on the target class.
        AbstractService<?> bean = getBean(ann.value());
        // The id argument is cast to Long, so the id parameter must hold a Long.
        final BaseEntity entity = bean.findByIdOrThrow((Long) values[arg]);
        // The @Id checker runs only for entities that are not UserAssignableEntity. isMy below
        // still runs for every entity.
        if (!(entity instanceof UserAssignableEntity)) {
            if (idAnnotation == null || idAnnotation.checker() == NoChecker.class) {
                log.info("Entity of class: " + entity.getClass() + " is not really instance of UserAssignableEntity");
            } else {
                // The checker class needs a public no-argument constructor, and a new instance is
                // made on every call.
                AbstractSelfChecker checker = idAnnotation.checker().getConstructor().newInstance();
                checker.check(utils.get(), entity);
            }
        }
        utils.isMy(entity);
    }

    /**
     * Without a current request, no role is checked and the method proceeds; only an error is
     * logged.
     */
    private void runAllSecurityAnnotations(Method method, Object[] values, Object target) {
        // Comes from the WebContext, which answers null outside a servlet request.
        HttpServletRequest request = getContext().getRequest();
        if (request == null) {
            log.error("No HttpServletRequest");
            log.error("HttpServletRequest is not existing on " + target.getClass().getName());
            return;
        }
        // Validation uses ALL, so every collected role must be held.
        List<String> requestedRoles = new ArrayList<>();
        requestedRoles.addAll(getRolesByAnnotation(method, request));
        requestedRoles.addAll(additionalRoles());
        tokenValidator.validate(request, requestedRoles, RoleValidationType.ALL);
    }

    private List<String> getRolesByAnnotation(Method method, HttpServletRequest request) {
        WithRole withRole = method.getAnnotation(WithRole.class);
        if (withRole != null) {
            // An empty or asks only for value. When or is set, value is tried first: if it fails,
            // or is required instead; if it passes, control falls through to WithRoles. For
            // example, with value ROLE_ADMIN and or ROLE_USER, an admin needs only the additional
            // roles, while anyone else must hold ROLE_USER.
            if (withRole.or().equals("")) return Collections.singletonList(withRole.value());
            else {
                try {
                    tokenValidator.validate(request, Collections.singletonList(withRole.value()), RoleValidationType.ALL);
                } catch (Exception e) {
                    return Collections.singletonList(withRole.or());
                }
            }
        }
        WithRoles withRoles = method.getAnnotation(WithRoles.class);
        // Without WithRoles the list is empty, so only additionalRoles remain to be checked.
        if (withRoles == null) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        // Only each nested WithRole's value is collected; its or is ignored here.
        for (WithRole role : withRoles.roles())
            result.add(role.value());
        return result;
    }

    /**
     * Roles every secured call must hold on top of the annotated ones. An empty list adds none.
     */
    public abstract List<String> additionalRoles();
}

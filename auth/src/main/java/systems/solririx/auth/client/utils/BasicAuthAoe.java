/*
 * Enforces role and ownership annotations before method calls through two advices. beforeAdvice
 * handles methods marked @WithRole, @WithRoles or @SelfOnlyRole, in order: an optional ignore
 * condition can skip everything, then all roles from the method annotations and the class @Secured
 * are validated together, then @SelfOnlyRole checks that the addressed entity belongs to the
 * current user. securedClass covers public controller methods without @WithRole on classes whose
 * @Secured lists roles. Role checks go through TokenValidator with RoleValidationType.ALL; beans,
 * the request and the current user come from the ApplicationContext base.
 */
package systems.solririx.auth.client.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systems.solririx.auth.client.required.TokenValidator;
import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Id;
import systems.solririx.shared.annotations.security.NoCondition;
import systems.solririx.shared.annotations.security.PermissionCheck;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.annotations.security.SelfOnlyRole;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.annotations.security.WithRoles;
import systems.solririx.shared.annotations.security.selfchecker.NoChecker;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.SearchEntityApi;
import systems.solririx.shared.entity.IDHolder;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.shared.postgres.form.DefaultForm;
import systems.solririx.shared.postgres.model.LongAssignableEntity;
import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.utils.ApplicationContext;

/**
 * AOP class, which connects to the @WithRole annotation (together with @WithRoles, @SelfOnlyRole and class level @Secured)
 * When the annotation is found, will check the token for the given roles
 */
@Aspect
public abstract class BasicAuthAoe extends ApplicationContext {

    private static final Logger log = LoggerFactory.getLogger(BasicAuthAoe.class);
    private final TokenValidator tokenValidator;

    public BasicAuthAoe(TokenValidator tokenValidator, WebContext context) {
        super(context);
        log.debug("Initializing Basic auth... ");
        this.tokenValidator = tokenValidator;
    }


    @Pointcut("execution(public * *(..))")
    public void anyPublicMethod() {
    }

    @Pointcut("@annotation(systems.solririx.shared.annotations.security.WithRole)"
            + " || @annotation(systems.solririx.shared.annotations.security.WithRoles)"
            + " || @annotation(systems.solririx.shared.annotations.security.SelfOnlyRole)")
    public void withRoleAnnotation() {
    }


    @Before("withRoleAnnotation()")
    public void beforeAdvice(JoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        // Returns early when the Method resolved from the signature carries none of the three
        // annotations, so only annotated methods reach the checks.
        if (method.getAnnotation(WithRole.class) == null && method.getAnnotation(WithRoles.class) == null
                && method.getAnnotation(SelfOnlyRole.class) == null) return;
        log.debug("In method: " + method.getName());
        final Object[] values = joinPoint.getArgs();
        final Object target = joinPoint.getTarget();
        // A true result from the @WithRole ignore condition skips both the role check and the self
        // check.
        if (checkPermission(method, target, values)) return;
        // The role check comes before the ownership check, so a caller without the roles gets a
        // role error before any entity is loaded.
        runAllSecurityAnnotations(method, values, target);
        checkSelf(method, target, values);
    }

    /**
     * A request handler without @WithRole of a class whose @Secured names roles (e.g. the
     * inherited item handlers of RoleToUserController) needs those roles too.
     */
    @Before("within(systems.solririx..controller..*) && execution(public * *(..)) && @target(secured)"
            + " && !@annotation(systems.solririx.shared.annotations.security.WithRole)")
    public void securedClass(Secured secured) {
        // Runs only while a request is bound and the class lists at least one role. A method on
        // such a class that carries @WithRoles or @SelfOnlyRole but not @WithRole is checked by
        // both advices.
        HttpServletRequest request = getContext().getRequest();
        if (secured.roles().length == 0 || request == null) return;
        tokenValidator.validate(request, Arrays.asList(secured.roles()), RoleValidationType.ALL);
    }

    private boolean checkPermission(Method method, Object target, Object[] values) {
        if (method.getAnnotation(WithRole.class) == null) return false;
        // The condition class is created through its no-argument constructor; NoCondition means
        // there is no condition to test.
        final Class<? extends PermissionCheck> conditionClass = method.getAnnotation(WithRole.class).ignoreOnCondition().value();
        if (conditionClass == NoCondition.class) return false;
        try {
            var instance = conditionClass.getDeclaredConstructor().newInstance();
            // For a SearchEntityApi target, the first argument names an entity type, and the
            // service found for that type is passed as the target instead.
            if (target instanceof SearchEntityApi) {
                String type = String.valueOf(values[0]);
                var bean = SearchEntityApi.findServiceByType(type);
                var correctTarget = (AbstractService) getBean(bean);
                return instance.checkIgnorePermission(values, correctTarget, getContext());
            }

            return instance.checkIgnorePermission(values, target, getContext());
        } catch (Exception e) {
            // Any failure, including a missing constructor or no first argument, is logged and
            // counts as false, so the normal checks still run.
            log.error("Error during permission check: " + e.getMessage());
        }
        return false;
    }

    @SneakyThrows
    private void checkSelf(Method method, Object target, Object[] values) {
        final SecurityUtils utils = getContext().getBean(SecurityUtils.class);
        if (method.getAnnotation(SelfOnlyRole.class) == null) return;
        // We need to find the annotation to get bean implementation annotation
        final WebFormsSupport ann = target.getClass().getAnnotation(WebFormsSupport.class);
        // The class-level @WebFormsSupport names the service used to load the entity; without it
        // the self check cannot run.
        if (ann == null)
            throw new IllegalArgumentException("Self check can be applied to object that contains interface RepoService ");
        Parameter[] parameters = method.getParameters();
        if (parameters == null || parameters.length == 0)
            throw new IllegalArgumentException("Self role without ID detection, very strange....");
        // Example: m(Long id) uses index 0, m(String name, @Id Long id) uses index 1, and m(String
        // a, Long b) with no @Id throws.
        int argIndex = -1;
        // if  no name available, we suppose, that ID exists and we get it
        if (parameters.length == 1) argIndex = 0;
        // the first parameter marked with @Id is the ID
        Id idAnnotation = null;
        for (var parameter : parameters) {
            if (parameter.getAnnotation(Id.class) == null) continue;
            argIndex = Arrays.asList(parameters).indexOf(parameter);
            idAnnotation = parameter.getAnnotation(Id.class);
            break;
        }
        if (argIndex == -1)
            throw new IllegalArgumentException("NO @ID for the argument, haven't your forgot to add one? " + method.toString());
        AbstractService<? extends LongAssignableEntity> bean = getBean(ann.value());
        IDHolder entity = null;
        // A form argument is checked by its id. An entity owned by the current user passes at
        // once; otherwise checkMy runs on the stored entity, and any exception there becomes
        // ItemNotUserException.
        if (values[argIndex] instanceof DefaultForm) {
            //if this is form
            entity = ((DefaultForm) values[argIndex]);
            try {
                final boolean isUsers = bean.getByIdAndUserDataId(entity.getId(), getCurrentUser());
                if (!isUsers) bean.checkMy(bean.findByIdOrThrow(entity.getId()));
            } catch (Exception e) {

                throw new ItemNotUserException();
            }
            return;
        }
        // A non-form argument must be a Long id, and findByIdOrThrow loads the entity or throws.
        entity = bean.findByIdOrThrow(((Long) values[argIndex]));


        // If requested entity is not LongAssignableEntity only a custom checker from @Id is applied
        if (!(entity instanceof LongAssignableEntity)) {
            // Without an @Id annotation (the single-argument case) or with NoChecker, no ownership
            // check is made; otherwise the checker instance throws if the user fails it.
            if (idAnnotation != null) {
                if (idAnnotation.checker() == NoChecker.class) {
                    log.info("Entity of class: " + entity.getClass() + " is not really instance of LongAssignableEntity");
                    return;
                }
                var checker = idAnnotation.checker().getConstructor().newInstance();
                //will throw exception if did not pass the test
                checker.check(utils.get(), entity, getContext());
            }
            return;
        }
        // if everything is OK we do not throws an error
        utils.isMy(entity);
    }


    /**
     * Runs all available security annotation on method and on class
     *
     * @param values Arguments
     * @param target Class
     */

    private void runAllSecurityAnnotations(Method method, Object[] values, Object target) {
        //if request exists (not an internal request)
        HttpServletRequest request = getContext().getRequest();
        // With no bound request, as for internal calls, no role is checked here, though
        // beforeAdvice still runs the self check afterwards.
        if (request == null) {
            log.error("No HttpServletRequest");
            log.error("HttpServletRequest is not existing on " + target.getClass().getName());
            return;
        }
        List<String> requestedRoles = new ArrayList<>();
        requestedRoles.addAll(getRolesByAnnotation(method, request));
        requestedRoles.addAll(additionalRoles(target));

        // Method roles and class roles are all required; an empty list still needs a valid token
        // from TokenValidator.
        tokenValidator.validate(request, requestedRoles, RoleValidationType.ALL);
    }


    private List<String> getRolesByAnnotation(Method method, HttpServletRequest request) {
        WithRole withRole = method.getAnnotation(WithRole.class);
        if (withRole != null) {

            // Without an or role, the @WithRole value is required and any @WithRoles on the same
            // method is not read. With one, the value is tried first. Example
            // @WithRole(value=ADMIN, or=EDITOR): a user holding ADMIN falls through with no role
            // added, while a user without ADMIN gets [EDITOR] required instead.
            if (withRole.or().equals("")) {
                return Collections.singletonList(withRole.value());
            } else {
                try {
                    tokenValidator.validate(request, Collections.singletonList(withRole.value()), RoleValidationType.ALL);
                } catch (Exception e) {
                    return Collections.singletonList(withRole.or());
                }
            }
        }
        WithRoles withRoles = method.getAnnotation(WithRoles.class);
        // No @WithRoles gives an empty list, which is also the result when the @WithRole value
        // passed its trial.
        if (withRoles == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (WithRole role : withRoles.roles()) {
            result.add(role.value());
        }
        return result;
    }


    /**
     * Will check the presence @Secured annotation on the class level
     */
    public List<String> additionalRoles(Object target) {
        // Reads @Secured from the target's runtime class, so its roles are added to the method
        // roles and are required as well.
        if (target.getClass().getAnnotation(Secured.class) != null) {
            return Arrays.asList(target.getClass().getAnnotation(Secured.class).roles());
        }
        return Collections.emptyList();
    }
}

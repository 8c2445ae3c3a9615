package systems.solririx.auth;

import java.util.Arrays;

import jakarta.servlet.http.HttpServletRequest;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import systems.solririx.auth.client.required.TokenValidator;
import systems.solririx.auth.client.utils.BasicAuthAoe;
import systems.solririx.auth.client.utils.RoleValidationType;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.config.MessageResourceSource;
import systems.solririx.shared.config.WebContext;

/**
 * Scans the shared and auth packages for components; entities and repositories are taken from
 * these two only. Scheduling runs the clean-up of cron/Cron.
 */
@SpringBootApplication(scanBasePackages = {
        "systems.solririx.shared",
        "systems.solririx.auth"
})
@EntityScan({"systems.solririx.shared", "systems.solririx.auth"})
@EnableJpaRepositories({"systems.solririx.shared", "systems.solririx.auth"})
@EnableScheduling
public class AuthApp {

    public static void main(String[] args) {
        SpringApplication.run(AuthApp.class, args);
    }

    @Autowired
    private MessageResourceSource resourceSource;

    // Primary, so this source wins over any other MessageSource bean: messages.properties and its
    // language variants, read as UTF-8.
    @Bean
    @Primary
    public MessageSource messageSource() {
        resourceSource.setBasename("messages");
        resourceSource.setDefaultEncoding("UTF-8");
        return resourceSource;
    }

    // The role checks of @WithRole, @Secured and @SelfOnlyRole; static, so the scan registers it.
    @Aspect
    @Component
    public static class Aop extends BasicAuthAoe {
        private final TokenValidator tokenValidator;

        public Aop(TokenValidator tokenValidator, WebContext context) {
            super(tokenValidator, context);
            this.tokenValidator = tokenValidator;
        }

        /**
         * A request handler without @WithRole of a class whose @Secured names roles (e.g. the
         * inherited item handlers of RoleToUserController) needs those roles too.
         */
        @Before("within(systems.solririx..controller..*) && execution(public * *(..)) && @target(secured)"
                + " && !@annotation(systems.solririx.shared.annotations.security.WithRole)")
        public void securedClass(Secured secured) {
            HttpServletRequest request = getContext().getRequest();
            if (secured.roles().length == 0 || request == null) return;
            tokenValidator.validate(request, Arrays.asList(secured.roles()), RoleValidationType.ALL);
        }
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}

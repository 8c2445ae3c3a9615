/*
 * Starts the auth service as a Spring Boot application and wires its shared beans: the primary
 * message source, a concrete role-checking aspect, the web security settings, a RestTemplate, and
 * the Swagger documentation. Spring creates the inner configuration and aspect classes as beans
 * during the scan. The aspect and SecurityConfig are non-static inner classes, so each of them
 * depends on an AuthApp instance.
 */
package systems.solririx.usb.auth;

import java.util.Collections;
import java.util.List;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

import systems.solririx.shared.config.MessageResourceSource;
import systems.solririx.shared.config.WebContext;
import systems.solririx.usb.auth.client.utils.BasicAuthAoe;
import systems.solririx.usb.auth.client.utils.TokenValidator;

/**
 * Scans the shared and auth packages for components; entities and repositories are picked up from
 * anything under systems.solririx.
 */
@SpringBootApplication( scanBasePackages = {
    "systems.solririx.shared*",
    "systems.solririx.usb.auth"
})
@EntityScan({"systems.solririx.*"})
@EnableJpaRepositories({"systems.solririx.*"})
public class AuthApp {

    // Hands the command-line arguments to Spring Boot, which performs the component scan set on
    // this class.
    public static void main(String[] args) {
        SpringApplication.run(AuthApp.class, args);
    }

    // messageSource() configures this injected bean in place and returns it, so the primary
    // MessageSource is this same MessageResourceSource instance.
    @Autowired
    private MessageResourceSource resourceSource;

    // Marked primary so this source wins over any other MessageSource bean. The basename
    // "messages" resolves messages.properties plus locale variants such as messages_de.properties,
    // all read as UTF-8.
    @Bean
    @Primary
    public MessageSource messageSource(){
        resourceSource.setBasename("messages");
        resourceSource.setDefaultEncoding("UTF-8");
        return resourceSource;
    }


    // Adds ROLE_ANY to the roles handed to BasicAuthAoe through additionalRoles.
    @Aspect
    @Component
    public class aop extends BasicAuthAoe {
        /**
         * Spring injects both arguments; BasicAuthAoe keeps the validator for every role check.
         */
        public aop(TokenValidator tokenValidator, WebContext context) {
            super(tokenValidator, context);
        }
        @Override
        public List<String> additionalRoles() {
            // BasicAuthAoe validates with ALL, so every secured call needs ROLE_ANY as well as its
            // annotated roles. For example, @WithRole("ROLE_ADMIN") requires both ROLE_ADMIN and
            // ROLE_ANY.
            return Collections.singletonList("ROLE_ANY");
        }
    }

    @Configuration
    @EnableWebSecurity
    public class SecurityConfig extends WebSecurityConfigurerAdapter {

        /**
         * Only switches off HTTP Basic, CSRF and CORS handling; no authorization rules are
         * declared here.
         */
        protected void configure(HttpSecurity security) throws Exception {
            security.httpBasic().disable().csrf().disable().cors().disable();
        }
    }

    // A plain RestTemplate with default settings, which beans such as AuthClient receive through
    // their constructors.
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Configuration
    public static class SpringFoxConfig {

        @Bean
        public Docket api() {
            return new Docket(DocumentationType.SWAGGER_2)
                    .select()
                    .apis(RequestHandlerSelectors.withClassAnnotation(RestController.class))
                    .paths(PathSelectors.ant("/api/v*/**"))
                    .build();
        }
    }

}

package systems.solririx.auth;

import org.aspectj.lang.annotation.Aspect;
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
        public Aop(TokenValidator tokenValidator, WebContext context) {
            super(tokenValidator, context);
        }
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}

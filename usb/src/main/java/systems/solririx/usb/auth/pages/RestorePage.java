/*
 * Renders the static restore page at GET /auth/profile/restore, with no model data and no access
 * check of its own.
 */
package systems.solririx.usb.auth.pages;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import systems.solririx.shared.config.WebConstants;

@Controller
@RequestMapping("/auth/profile")
public class RestorePage {
    @GetMapping("/restore")
    public String restore(){
        return WebConstants.asPage("/auth/profile", "/restore");
    }
}

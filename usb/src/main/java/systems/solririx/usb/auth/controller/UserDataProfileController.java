/*
 * Exposes one POST endpoint that sets the photo URL of a profile and returns the updated UserData,
 * with ProfilePageService doing all the work.
 */
package systems.solririx.usb.auth.controller;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.service.ProfilePageService;

@RestController
@CrossOrigin("*")
@RequestMapping("/api/v2/auth/profile")
public class UserDataProfileController extends ApplicationContext {
    public UserDataProfileController(WebContext context) {
        super(context);
    }

    /**
     * The profile id comes from the path and the URL from the url request parameter; the
     * ProfilePageService bean is fetched from the context on every call.
     */
    @PostMapping("/update/photo/{id}")
    @WithRole
    public UserData updatePhoto(@RequestParam("url") String url, @PathVariable("id") Long profileId) {
        return getBean(ProfilePageService.class).savePhoto(profileId, url);
    }
}

package systems.solririx.shared.auth_client.form;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * The user as a token carries it; the same property names as the program's UserData entity, so
 * BeanCopier copies between the two.
 */
@Data
public class UserData implements Serializable {
    private Long id;
    private String login;
    private String email;
    private String name;
    private String phone;
    private String imagePath;
    private String preferredLanguage;
    private Boolean verified;
    private Boolean blocked;
    private Date lastUpdate;
    private List<String> purchases;
}

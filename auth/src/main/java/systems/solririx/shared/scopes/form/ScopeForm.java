package systems.solririx.shared.scopes.form;

import java.util.Date;

import lombok.Data;

import systems.solririx.shared.postgres.form.DefaultForm;
import systems.solririx.shared.scopes.model.ScopeRuleModel;

/**
 * A scope as its owner or an admin edits and sees it, keys included.
 */
@Data
public class ScopeForm implements DefaultForm {
    private Long id;
    private String name;
    private String url;
    private String verificationUrl;
    private Date date;
    private Long userDataId;
    private String secretKey;
    private String refreshSecretKey;
    private ScopeRuleModel scopeRule;
}

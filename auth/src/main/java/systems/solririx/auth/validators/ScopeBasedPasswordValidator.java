/*
 * Validates a registration password in two stages: first against the optional password rules of
 * the form's scope, then through the shared PasswordValidator. Each check returns a message key on
 * its first failure, so later rules and the shared validator run only when earlier checks pass.
 * The value is trimmed after the null/empty test, so every later check sees the trimmed text.
 */
package systems.solririx.auth.validators;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import systems.solririx.auth.form.RegistrationForm;
import systems.solririx.shared.annotations.ValidationContent;
import systems.solririx.shared.pojo_form.ValidationResult;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.validation.PasswordValidator;
import systems.solririx.shared.validation.ValueValidator;

public class ScopeBasedPasswordValidator implements ValueValidator<RegistrationForm, String> {
    @Override
    public ValidationResult validate(RegistrationForm element, String value, ValidationContent content) {
        if(value == null || value.isEmpty()) return ValidationResult.fail("global.app.password.should_not_be_null");
        value = value.trim();
        ScopeModel scope = element.getScope();
        if(scope.getScopeRule() != null && scope.getScopeRule().getPasswordRules() != null && !scope.getScopeRule().getPasswordRules().trim().isEmpty()){
            // rules format: "<min length>:<RULE>,<RULE>,..."
            String passwordRules = scope.getScopeRule().getPasswordRules();
            String[] rules = passwordRules.split(":");
            // rules[0] must parse as an integer: "8:UPPER" gives 8, and a string with no colon is
            // read whole as the length. Any other text makes parseInt throw NumberFormatException.
            int ruleLength = Integer.parseInt(rules[0]);
            if(value.length() < ruleLength) return ValidationResult.fail("global.app.password.should_have_more_than_"+ruleLength+"_characters");
            // "8:UPPER, NUMBER" gives [UPPER, NUMBER] after trimming, while "8:" splits to just
            // ["8"] and yields an empty list. Names other than the three checked below are
            // ignored.
            List<String> otherRules = rules.length > 1 ? Stream.of(rules[1].split(",")).map(String::trim).toList() : List.of();
            if(otherRules.contains("UPPER") && !Pattern.compile("[A-Z]").matcher(value).find()){
                return ValidationResult.fail("global.app.password.should_contain_uppercase");
            }
            if(otherRules.contains("NUMBER") && !Pattern.compile("\\d").matcher(value).find()){
                return ValidationResult.fail("global.app.password.should_contain_number");
            }
            // Any character outside ASCII letters and digits counts, including spaces inside the
            // password.
            if(otherRules.contains("SYMBOL") && !Pattern.compile("[^a-zA-Z0-9]").matcher(value).find()){
                return ValidationResult.fail("global.app.password.should_contain_symbol");
            }
        }
        return new PasswordValidator().validate(element, value, content);
    }
}

package systems.solririx.shared.scopes.model;

import jakarta.persistence.Entity;

/**
 * The scope entity; all its columns are declared by systems.solririx.shared.model.ScopeModel.
 */
@Entity(name = "scope")
public class ScopeModel extends systems.solririx.shared.model.ScopeModel {
}

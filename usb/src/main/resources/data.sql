-- Seed: the first admin (login admin, password admin hashed with salt usb), its user data, and
-- the roles ROLE_ADMIN, ROLE_USER (given to every sign-up) and ROLE_CREATE_VIRTUAL, all assigned to it.
-- Each insert is skipped when its row exists, so this runs on every start.
INSERT INTO login_password (login, password, two_factor)
SELECT 'admin', '7a1457e46e1aa272fb0c7586901befb7', false
WHERE NOT EXISTS (SELECT 1 FROM login_password WHERE login = 'admin');

INSERT INTO user_data (login, email, name, blocked)
SELECT 'admin', 'admin@localhost', 'Administrator', false
WHERE NOT EXISTS (SELECT 1 FROM user_data WHERE login = 'admin');

INSERT INTO user_role (role, auto_apply, auto_apply_on_virtual_user, user_data_id)
SELECT r.role, r.auto_apply, false, (SELECT id FROM user_data WHERE login = 'admin')
FROM (VALUES ('ROLE_ADMIN', false), ('ROLE_USER', true), ('ROLE_CREATE_VIRTUAL', false)) AS r (role, auto_apply)
WHERE NOT EXISTS (SELECT 1 FROM user_role u WHERE u.role = r.role);

INSERT INTO roles_to_user (role_id, password_id, user_data_id)
SELECT r.id, p.id, u.id
FROM user_role r, login_password p, user_data u
WHERE p.login = 'admin' AND u.login = 'admin'
  AND r.role IN ('ROLE_ADMIN', 'ROLE_USER', 'ROLE_CREATE_VIRTUAL')
  AND NOT EXISTS (SELECT 1 FROM roles_to_user x WHERE x.role_id = r.id AND x.password_id = p.id);

-- Seed data, run at every start; each insert only adds what is missing.
-- The first admin: login admin, password admin (PasswordService.tpw("admin") with global.auth.salt=usb).
INSERT INTO login_password (login, password, two_factor)
SELECT 'admin', '7a1457e46e1aa272fb0c7586901befb7', false
WHERE NOT EXISTS (SELECT 1 FROM login_password WHERE login = 'admin');

INSERT INTO user_data (login, email, name, preferred_language, blocked, verified, last_update)
SELECT 'admin', 'admin', 'Administrator', 'en', false, true, now()
WHERE NOT EXISTS (SELECT 1 FROM user_data WHERE login = 'admin');

-- The scope "main"; its secret key equals dennis.systems.security.secret_main.
INSERT INTO scope (name, url, verification_url, date, secret_key, refresh_secret_key, user_data_id,
                   scope_token_symbols, registration_allowed, verification_required, allow_phone_operations)
SELECT 'main', 'http://127.0.0.1:8081', 'http://127.0.0.1:8081/api/v3/auth', now(),
       'main-scope-secret-key-0123456789abcdef', 'main-scope-refresh-key-0123456789abcdef',
       (SELECT id FROM user_data WHERE login = 'admin'),
       '0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz', true, false, true
WHERE NOT EXISTS (SELECT 1 FROM scope WHERE name = 'main');

INSERT INTO user_in_scope (user_id, scope_id)
SELECT u.id, s.id FROM user_data u, scope s
WHERE u.login = 'admin' AND s.name = 'main'
  AND NOT EXISTS (SELECT 1 FROM user_in_scope x WHERE x.user_id = u.id AND x.scope_id = s.id);

-- ROLE_ADMIN, ROLE_USER and ROLE_SYNC (reads the scope members lists) in "main" (ROLE_USER is given to everyone who joins it).
INSERT INTO user_role (role, auto_apply, scope_id, user_data_id)
SELECT r.role, r.role = 'ROLE_USER', s.id, (SELECT id FROM user_data WHERE login = 'admin')
FROM (VALUES ('ROLE_ADMIN'), ('ROLE_USER'), ('ROLE_SYNC')) AS r(role), scope s
WHERE s.name = 'main'
  AND NOT EXISTS (SELECT 1 FROM user_role x WHERE x.role = r.role AND x.scope_id = s.id);

INSERT INTO roles_to_user (role_id, password_id, user_data_id)
SELECT ur.id, lp.id, (SELECT id FROM user_data WHERE login = 'admin')
FROM user_role ur JOIN scope s ON ur.scope_id = s.id, login_password lp
WHERE s.name = 'main' AND ur.role IN ('ROLE_ADMIN', 'ROLE_USER') AND lp.login = 'admin'
  AND NOT EXISTS (SELECT 1 FROM roles_to_user x WHERE x.role_id = ur.id AND x.password_id = lp.id);

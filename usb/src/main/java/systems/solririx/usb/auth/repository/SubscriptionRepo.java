/*
 * Repository for subscriptions, which TokenProvider reads by id to turn a user's purchases into
 * subscription names.
 */
package systems.solririx.usb.auth.repository;

import org.springframework.stereotype.Repository;

import systems.solririx.usb.auth.UserFindByRepository;
import systems.solririx.usb.auth.entity.Subscription;

@Repository
public interface SubscriptionRepo extends UserFindByRepository<Subscription> {
}

package systems.solririx.shared.service;

import systems.solririx.shared.entity.BaseEntity;

/** Service base for services that hand their repository over themselves (getRepository). */
public abstract class DefaultRepoServiceImpl<T extends BaseEntity> implements AbstractService<T> {
}

/*
 * Stores Spring Security ACL data as AclMetadata rows (identity, parent link, owner, children
 * flag) and AclMetadataOverride rows (per-sid grant and deny masks) through the persistence entity
 * manager. Reads go through the inherited EntityAclService. Creates, parent changes, renames,
 * copies and deletes load and write metadata through the private load and persist helpers. The
 * AclCache is shared with the superclass, and every write either evicts the touched identity or
 * clears the whole cache, so later reads see the change.
 */
package com.pb.spectrum.platform.server.common.security.config.acl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.SelectDecorator;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityUtil;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.AclMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.AclMetadataOverride;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.AclMetadataOverrideIdentity;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.ChildrenAwareAclImpl;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.EntityAclService;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.ObjectIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AclCache;
import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.ChildrenExistException;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

public class EntityMutableAclService extends EntityAclService implements SpectrumMutableAclService {
  private static final Log log = LogFactory.getLog(MutableAclService.class);
  /**
   * Relationship name on AclMetadata that links a child row to its parent. It is used both in the
   * exists filter for child lookups and when re-linking children after a rename.
   */
  private static final String PARENT_RELATIONSHIP = "parent";
  private static final int DEFAULT_QUERY_SIZE = -1;
  /**
   * The same cache instance the superclass holds, set through setAclCache. Writes here evict from
   * it so that cached reads in the superclass stay current.
   */
  private AclCache aclCache;
  private EntityManager entityManager;
  private RelationshipManager relationshipManager;

  /**
   * Set the cache to use for acl objects
   * 
   * @param aclCache
   */
  public void setAclCache(AclCache aclCache) {
    // Keeps a local reference for eviction and hands the same cache to the superclass, so reads
    // and writes work on one cache.
    this.aclCache = aclCache;
    super.setAclCache(aclCache);
  }

  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  public void setRelationshipManager(RelationshipManager relationshipManager) {
    this.relationshipManager = relationshipManager;
  }

  public void initialize() throws Exception {
    // Registers both entity types with the entity manager that all the queries, deletes and
    // persists below go through.
    entityManager.registerEntity(AclMetadata.class);
    entityManager.registerEntity(AclMetadataOverride.class);
  }

  @Override
  public MutableAcl createAcl(ObjectIdentity objectIdentity) throws AlreadyExistsException {
    // Creates a top-level acl with a null parent that does not allow children and is owned by the
    // current user.
    return createAcl(objectIdentity, null, false);
  }

  @Override
  public MutableAcl createAcl(ObjectIdentity objectIdentity, ObjectIdentity parent, boolean canHaveChildren) throws AlreadyExistsException {
    // A null owner makes the authenticated user the owner.
    return createAcl(objectIdentity, parent, canHaveChildren, null);
  }

  @Override
  public MutableAcl createAcl(ObjectIdentity objectIdentity, ObjectIdentity parent, boolean canHaveChildren, String owner) throws AlreadyExistsException {
    // Reads through the inherited service. A non-null result means the identity already has an
    // acl, so creating it again is refused.
    Acl acl = readAclById(objectIdentity);

    if (acl != null) {
      throw new AlreadyExistsException("Acl for " + objectIdentity.getIdentifier().toString() + ":" + objectIdentity.getType() + " already exists");
    }

    // Converts both identities to the entity key type. A null parent stays null, which later makes
    // load return null and the new row top level.
    ObjectIdentityMetadata localObjectIdentity = createObjectIdentityMetadata(objectIdentity);
    ObjectIdentityMetadata localParentIdentity = createObjectIdentityMetadata(parent);

    // The parent needs an acl that reports children allowed. A parent with no acl, or with a
    // different Acl implementation, also fails here, because isChildrenAllowed returns false for
    // both.
    if (localParentIdentity != null && !isChildrenAllowed(localParentIdentity)) {
      throw new IllegalArgumentException("Specified parent does not allow children");
    }

    // load throws NotFoundException when a non-null parent has no metadata row.
    AclMetadata localParent = load(localParentIdentity);
    AclMetadata metadata = createAclMetadata(localObjectIdentity, localParent, canHaveChildren, owner);

    // persist writes the row and evicts the new identity from the cache.
    persist(metadata);

    return null;
  }

  private boolean isChildrenAllowed(ObjectIdentityMetadata localParentIdentity) {
    // Builds a plain ObjectIdentityImpl from the type and id so the lookup goes through the
    // inherited read path.
    Acl acl = readAclById(new ObjectIdentityImpl(localParentIdentity.getType(), localParentIdentity.getIdentifier()));

    return acl instanceof ChildrenAwareAclImpl ? ((ChildrenAwareAclImpl) acl).isChildrenAllowed() : false;
  }

  @Override
  @Transactional
  public void deleteAcl(ObjectIdentity objectIdentity, boolean deleteChildren) throws ChildrenExistException {
    // With deleteChildren set, recursion goes depth first, so the leaves of each subtree are
    // removed before their parents. Without it, any child makes the call fail before anything is
    // removed.
    if (deleteChildren) {
      List<ObjectIdentity> children = findChildren(objectIdentity);

      for (ObjectIdentity child : children) {
        deleteAcl(child, true);
      }
    } else if (!findChildren(objectIdentity).isEmpty()) {
      throw new ChildrenExistException("Acl for " + objectIdentity.getIdentifier().toString() + ":" + objectIdentity.getType() + " has children");
    }

    // Override rows for this id and type are removed first, then the metadata row itself, then the
    // cache entry, so no override is left keyed to a removed acl.
    Delete delete = entityManager.createStatementBuilder().delete(AclMetadataOverride.class)
        .where(StatementBuilder.and(StatementBuilder.eq("id.id", objectIdentity.getIdentifier()), StatementBuilder.eq("id.type", objectIdentity.getType())));

    entityManager.remove(delete);
    entityManager.remove(AclMetadata.class, createObjectIdentityMetadata(objectIdentity));
    aclCache.evictFromCache(objectIdentity);
  }

  @Override
  @Transactional
  public void deleteAcls(Select select) {
    Query<AclMetadata> query = entityManager.createQuery(select);
    // Each selected row is deleted together with its whole subtree, so selecting a parent also
    // removes children the select did not match.
    query.execute().forEach(metadata -> deleteAcl(metadata.getId(), true));
  }

  /**
   * Deletes all acl entries for extended statement. By default select statement would select all acl items to delete.
   * 
   * @param decorator additional criteria
   */
  @Override
  @Transactional
  public void deleteAcls(SelectDecorator decorator) {
    // Without a decorator the select has no criteria, so every acl row is deleted.
    Select select = entityManager.createStatementBuilder().select(AclMetadata.class);

    if (decorator != null) {
      decorator.decorate(select);
    }

    deleteAcls(select);
  }

  @Override
  public MutableAcl updateAcl(MutableAcl acl) throws NotFoundException {
    // Acl changes go through updateParent, setOverrides and the other methods of
    // SpectrumMutableAclService. This Spring method always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateParent(ObjectIdentity objectIdentity, ObjectIdentity parent) {
    ObjectIdentityMetadata localObjectIdentity = createObjectIdentityMetadata(objectIdentity);
    ObjectIdentityMetadata localParentIdentity = createObjectIdentityMetadata(parent);

    // Both loads throw NotFoundException for an identity without a row. A null parent loads as
    // null, which detaches the acl and makes it top level.
    AclMetadata aclMetadata = load(localObjectIdentity);
    AclMetadata parentAclMetadata = load(localParentIdentity);

    aclMetadata.setParent(parentAclMetadata);

    // persist evicts only this acl's cache entry, not the parent's.
    persist(aclMetadata);
  }

  @Override
  @Transactional
  public void renameAce(ObjectIdentity objectIdentity, String newId) {
    // Children are collected while objectIdentity still identifies them as this acl's children.
    ObjectIdentityMetadata localObjectIdentity = createObjectIdentityMetadata(objectIdentity);
    AclMetadata aclMetadata = load(localObjectIdentity);
    List<AclMetadata> childrenAcls = loadChildObjects(localObjectIdentity);

    // update id of the ace
    aclMetadata.getId().setId(newId);

    // The steps after this write must keep their order. Children are re-linked and overrides
    // renamed before the final deleteAcl(objectIdentity, false), which throws
    // ChildrenExistException while any child is still linked under objectIdentity and removes the
    // overrides still keyed by it.
    persist(aclMetadata);

    // re-link all child acls to the renamed ace
    updateChildrenForRename(childrenAcls, aclMetadata);

    // update ACE overrides for same type whose ACE ID was renamed
    updateOverridesForRename(localObjectIdentity, newId);

    // now clear up the cache and remove old record of an ACE
    deleteAcl(objectIdentity, false);
  }

  @Override
  public void copyAce(ObjectIdentity objectIdentity, String newId, ObjectIdentity parent) {
    ObjectIdentityMetadata localObjectIdentity = createObjectIdentityMetadata(objectIdentity);
    AclMetadata aclMetadata = load(localObjectIdentity);
    // The copy keeps the source type and takes the new id.
    ObjectIdentityMetadata copiedIdentity = new ObjectIdentityMetadata(newId, localObjectIdentity.getType());

    // The copy is created under the given parent, not the source's parent, keeps the source's
    // children flag and is owned by the current user. Its children are not copied, and an existing
    // newId raises AlreadyExistsException.
    createAcl(copiedIdentity, parent, aclMetadata.isChildrenAllowed());
    // Each override of the source is duplicated with the same sid and masks under the new id.
    copyOverrides(objectIdentity.getIdentifier(), objectIdentity.getType(), newId);
  }

  @Override
  public void sidDeleted(SidIdentity sidIdentity) {
    // Removes every override row for this sid name and principal flag, across all acls.
    Delete delete = entityManager.createStatementBuilder().delete(AclMetadataOverride.class).where(
        StatementBuilder.and(StatementBuilder.eq("id.sidName", StatementBuilder.bindMarker()), StatementBuilder.eq("id.principal", StatementBuilder.bindMarker())))
        .addParameter(sidIdentity.getSidName()).addParameter(sidIdentity.isPrincipal());

    entityManager.remove(delete);
    // The whole cache is cleared because the removed rows may belong to any cached acl.
    aclCache.clearCache();
  }

  @Override
  @Transactional
  public Collection<AceOverride> getOverrides(SidIdentity sidIdentity) {
    // Rows come back ordered by acl type. Each one becomes an AceOverride carrying id, type name,
    // and the grant and deny masks.
    Select select = entityManager.createStatementBuilder().select(AclMetadataOverride.class).orderBy("id.type")
        .where(StatementBuilder.and(StatementBuilder.eq("id.sidName", sidIdentity.getSidName()), StatementBuilder.eq("id.principal", sidIdentity.isPrincipal())));

    Query<AclMetadataOverride> overrideQuery = entityManager.createQuery(select);

    List<AclMetadataOverride> overrideResults = overrideQuery.execute().asList();

    return overrideResults.stream().map(overrideRow -> {
      AceOverride override = new AceOverride();
      override.setId(overrideRow.getId().getId());
      override.setTypeName(overrideRow.getId().getType());
      override.setGrantPermission(overrideRow.getGrantMask());
      override.setDenyPermission(overrideRow.getDenyMask());
      return override;
    }).collect(Collectors.toList());
  }

  @Override
  @Transactional
  public void setOverrides(SidIdentity sidIdentity, Collection<AceOverride> overrides) {
    // The sid's overrides are replaced: all of them are deleted first, so a null or empty
    // collection just removes them.
    Delete deleteOverrides = entityManager.createStatementBuilder().delete(AclMetadataOverride.class).where(
        StatementBuilder.and(StatementBuilder.eq("id.sidName", StatementBuilder.bindMarker()), StatementBuilder.eq("id.principal", StatementBuilder.bindMarker())))
        .addParameter(sidIdentity.getSidName()).addParameter(sidIdentity.isPrincipal());

    entityManager.remove(deleteOverrides);

    if (overrides != null && overrides.size() > 0) {
      overrides.forEach(aceOverride -> {
        // Evicts each affected acl before writing its override. The full clear at the end also
        // covers acls whose overrides were only deleted.
        aclCache.evictFromCache(new ObjectIdentityImpl(aceOverride.getTypeName(), aceOverride.getId()));

        AclMetadataOverride persistedOverride =
            new AclMetadataOverride(new AclMetadataOverrideIdentity(aceOverride.getTypeName(), aceOverride.getId(), sidIdentity.getSidName(), sidIdentity.isPrincipal()),
                aceOverride.getGrantPermission(), aceOverride.getDenyPermission());

        entityManager.persist(persistedOverride);
      });
    }

    aclCache.clearCache();
  }

  @Override
  public Map<String, Boolean> getEntities(String forType) {
    Map<String, Boolean> entities = new HashMap<>();

    // Keys are the identifier strings of every acl of the type, each mapped to its children flag.
    // A type with no rows gives an empty map.
    for (AclMetadata metadata : queryAllForType(forType)) {
      entities.put(metadata.getId().getIdentifier().toString(), metadata.isChildrenAllowed());
    }

    return entities;
  }

  @Transactional
  private void persist(AclMetadata metadata) {
    // The write is skipped when an equal row already exists, but the cache entry is evicted either
    // way.
    AclMetadata existing = entityManager.find(AclMetadata.class, metadata.getId());

    if (existing == null || !existing.equals(metadata)) {
      entityManager.persist(metadata);
    }

    aclCache.evictFromCache(metadata.getId());
  }

  @Transactional
  private AclMetadata load(ObjectIdentityMetadata identityMetadata) {
    // Null in gives null out, which the callers use for an absent parent.
    if (identityMetadata == null) {
      return null;
    }

    AclMetadata metadata = entityManager.find(AclMetadata.class, identityMetadata);

    if (metadata == null) {
      // Any non-null identity without a row is an error, unlike the null case above.
      throw new NotFoundException("Unable to find acl with id=" + identityMetadata);
    }

    return metadata;
  }

  @Transactional
  private List<AclMetadata> loadChildObjects(ObjectIdentity identity) {
    // Matches rows that have a parent whose id and type equal the given identity. This finds
    // direct children only, not grandchildren.
    Select select = entityManager.createStatementBuilder().select(AclMetadata.class)
        .where(StatementBuilder.and(StatementBuilder.exists(PARENT_RELATIONSHIP), StatementBuilder.eq("parent.id.id", StatementBuilder.bindMarker()),
            StatementBuilder.eq("parent.id.type", StatementBuilder.bindMarker())))
        .addParameter(identity.getIdentifier()).addParameter(identity.getType());

    Query<AclMetadata> query = entityManager.createQuery(select);
    return query.execute().asList();
  }

  private ObjectIdentityMetadata createObjectIdentityMetadata(ObjectIdentity objectIdentity) {
    if (objectIdentity == null) {
      return null;
    }

    // Reuses the argument when it already is the entity key type, otherwise builds a new key from
    // it.
    return objectIdentity instanceof ObjectIdentityMetadata ? (ObjectIdentityMetadata) objectIdentity : new ObjectIdentityMetadata(objectIdentity);
  }

  private AclMetadata createAclMetadata(ObjectIdentityMetadata objectIdentity, AclMetadata parent, boolean canHaveChildren, String owner) {
    AclMetadata metadata = new AclMetadata();
    metadata.setChildrenAllowed(canHaveChildren);
    metadata.setId(objectIdentity);
    metadata.setParent(parent);
    metadata.setOwner(createIdentity(owner));

    return metadata;
  }

  private SidIdentityMetadata createIdentity(String owner) {
    Sid sid = createOwnerSid(owner);

    // Stores the sid as its name plus a principal flag, the same pair SidIdentity uses to key
    // overrides.
    return new SidIdentityMetadata(AclSecurityUtil.getSidName(sid), AclSecurityUtil.isPrincipal(sid));
  }

  private Sid createOwnerSid(String owner) {
    Sid sid;

    // A given owner name is always taken as a principal, never as a granted-authority sid.
    if (owner == null) {
      sid = getCurrentUser();
    } else {
      sid = new PrincipalSid(owner);
    }

    return sid;
  }

  private Sid getCurrentUser() {
    // Depends on an authentication in the current security context. The user name comes from
    // AclSecurityHelper.
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    return new PrincipalSid(AclSecurityHelper.getUsername(auth));
  }

  private void updateChildrenForRename(List<AclMetadata> childrenAcls, AclMetadata parentAcl) {
    if (childrenAcls == null || childrenAcls.isEmpty()) {
      return;
    }

    for (AclMetadata metadata : childrenAcls) {
      // Points each child's parent relationship at the renamed acl's id through the relationship
      // manager, instead of rewriting the child rows.
      relationshipManager.relate(AclMetadata.class, metadata.getId(), PARENT_RELATIONSHIP, AclMetadata.class, parentAcl.getId());
    }
  }

  private void updateOverridesForRename(ObjectIdentity objectIdentity, String newId) {
    Select select = entityManager.createStatementBuilder().select(AclMetadataOverride.class)
        .where(StatementBuilder.and(StatementBuilder.eq("id.id", StatementBuilder.bindMarker()), StatementBuilder.eq("id.type", StatementBuilder.bindMarker())))
        .addParameter(objectIdentity.getIdentifier()).addParameter(objectIdentity.getType());

    Query<AclMetadataOverride> query = entityManager.createQuery(select);
    List<AclMetadataOverride> metadataOverrideList = query.execute().asList();

    if (metadataOverrideList != null) {
      for (AclMetadataOverride metadataOverride : metadataOverrideList) {
        // Changes only the id part of the key; the type, sid and masks stay the same.
        metadataOverride.getId().setId(newId);

        entityManager.persist(metadataOverride);
      }
    }
  }

  /**
   * Reads the overrides by source id and type and persists new rows for toId. The source overrides
   * stay in place.
   */
  private void copyOverrides(Serializable fromId, String type, String toId) {
    Select select = entityManager.createStatementBuilder().select(AclMetadataOverride.class)
        .where(StatementBuilder.and(StatementBuilder.eq("id.id", fromId), StatementBuilder.eq("id.type", type)));

    Query<AclMetadataOverride> overrideQuery = entityManager.createQuery(select);

    for (AclMetadataOverride override : overrideQuery.execute().asList()) {
      AclMetadataOverrideIdentity copiedOverrideIdentity =
          new AclMetadataOverrideIdentity(override.getId().getType(), toId, override.getId().getSidName(), override.getId().isPrincipal());

      AclMetadataOverride copiedOverride = new AclMetadataOverride(copiedOverrideIdentity, override.getGrantMask(), override.getDenyMask());

      entityManager.persist(copiedOverride);
    }
  }

  private Collection<AclMetadata> queryAllForType(String type) {
    // The bind marker is filled by addParameter below.
    Select select = entityManager.createStatementBuilder().select(AclMetadata.class).where(StatementBuilder.eq("id.type", StatementBuilder.bindMarker()));

    select.addParameter(type);

    // no row limit, all records are needed
    select.setMaxResults(DEFAULT_QUERY_SIZE);

    Query<AclMetadata> query = entityManager.createQuery(select);

    return query.execute().asList();
  }
}

package com.pb.spectrum.platform.server.common.security.config.acl;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.SelectDecorator;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.ObjectIdentity;

/**
 * Additional and enhanced methods for spring acl MutableAclService
 */
public interface SpectrumMutableAclService extends MutableAclService {
  /**
   * Creates an acl under the given parent, owned by the current user.
   */
  MutableAcl createAcl(ObjectIdentity objectIdentity, ObjectIdentity parent, boolean canHaveChildren) throws AlreadyExistsException;

  /**
   * Extended version of createAcl for creating new entry under given parent. At the same time allow user to specify if the new entry can have children.
   * 
   * @param objectIdentity identity which is added
   * @param parent parent of the 'objectIdentity'
   * @param canHaveChildren true if user wants to add children under current acl
   * @param owner name of the owner of the object, the current user if null
   * @return mutable acl object which corresponds to the added acl, may be null
   * @throws AlreadyExistsException if objectIdentity with same type and id already exists
   */
  MutableAcl createAcl(ObjectIdentity objectIdentity, ObjectIdentity parent, boolean canHaveChildren, String owner) throws AlreadyExistsException;

  /**
   * Update parent for object identity
   * 
   * @param objectIdentity identity which is updated
   * @param parent aceIdentity, parent of object identity
   */
  void updateParent(ObjectIdentity objectIdentity, ObjectIdentity parent);

  /**
   * Rename ACE for this association.
   * 
   * @param objectIdentity ace identity which has to be renamed
   * @param newId new name for the ace
   */
  void renameAce(ObjectIdentity objectIdentity, String newId);

  /**
   * Copies ACE for this association. Everything will be copied except parent.
   * 
   * @param objectIdentity identity of the ace to copy
   * @param newId new id for ace
   * @param parent new parent for ace
   */
  void copyAce(ObjectIdentity objectIdentity, String newId, ObjectIdentity parent);

  /**
   * Delete all sid association for all acl
   * 
   * @param sidIdentity
   */
  void sidDeleted(SidIdentity sidIdentity);

  /**
   * Get Overrides for the sid
   * 
   * @return a collection of current overrides.
   */
  Collection<AceOverride> getOverrides(SidIdentity sidIdentity);

  /**
   * Will set the overrides based on the given overrides collection. Any existing overrides will be removed.
   * 
   * @param aceOverrides desired overrides
   */
  void setOverrides(SidIdentity sidIdentity, Collection<AceOverride> aceOverrides);

  /**
   * This is a utility method initially made to support client side security knowing which objects can have child objects.
   * 
   * @param forType the type to query, if no type is provided client side will not be able to pull down the proper info or it might think secuirty is not
   *        supported.
   * @return map of entity ids and a flag if they support children.
   */
  Map<String, Boolean> getEntities(String forType);

  /**
   * Deletes all acl entries selected by the given statement.
   * 
   * @param select statement selecting the acl items to delete
   */
  void deleteAcls(Select select);

  /**
   * Deletes all acl entries for extended statement. By default select statement would select all acl items to delete.
   * 
   * @param decorator additional criteria
   */
  void deleteAcls(SelectDecorator decorator);

}

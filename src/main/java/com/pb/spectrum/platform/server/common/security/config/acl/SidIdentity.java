/*
 * Holds a security identity's name and a flag marking it as a principal. EntityMutableAclService
 * uses this pair to select, delete and key per-sid override rows.
 */
package com.pb.spectrum.platform.server.common.security.config.acl;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SidIdentity")
public class SidIdentity implements Serializable {
  private static final String DELIMITER = ":";
  private String sidName;
  private boolean principal;

  /**
   * The no-argument constructor and setters let JAXB build instances.
   */
  public SidIdentity() {
  }

  public SidIdentity(String sidName, boolean principal) {
    this.sidName = sidName;
    this.principal = principal;
  }

  public String getSidName() {
    return sidName;
  }

  public void setSidName(String sidName) {
    this.sidName = sidName;
  }

  public boolean isPrincipal() {
    return principal;
  }

  public void setPrincipal(boolean principal) {
    this.principal = principal;
  }
}

package com.pb.spectrum.platform.server.common.security.config.acl;

/**
 * Permissions granted and denied to a sid on one object of a type, as bit masks.
 */
public class AceOverride {
  /**
   * Identifier of the object within typeName; the test pairs ("Folder", "docs") with the
   * ObjectIdentity folder("docs").
   */
  private String id;
  private String typeName;
  /**
   * Masks as in BasePermission; for example READ | WRITE = 1 | 2 = 3.
   */
  private int grantPermission;
  private int denyPermission;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public int getGrantPermission() {
    return grantPermission;
  }

  public void setGrantPermission(int grantPermission) {
    this.grantPermission = grantPermission;
  }

  public int getDenyPermission() {
    return denyPermission;
  }

  public void setDenyPermission(int denyPermission) {
    this.denyPermission = denyPermission;
  }
}

package com.pb.spectrum.platform.server.common.security.acl;

import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.Sid;

public final class AclSecurityUtil {

    private AclSecurityUtil() {
    }

    /**
     * Returns the principal name of a principal sid, or the authority of an authority sid.
     */
    public static String getSidName(Sid sid) {
        // Any sid that is not a PrincipalSid is cast to GrantedAuthoritySid, so another Sid type
        // throws ClassCastException.
        return isPrincipal(sid) ? ((PrincipalSid) sid).getPrincipal() : ((GrantedAuthoritySid) sid).getGrantedAuthority();
    }

    public static boolean isPrincipal(Sid sid) {
        return sid instanceof PrincipalSid;
    }
}

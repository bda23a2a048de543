/*
 * Holds one link between a certificate and a principal, plus an optional mapping type, in the form
 * taken by the certificate mapper's add and remove calls. There are no setters, so the values come
 * only from the constructors.
 */
package com.talrero.sc.directory.cert;

/**
 * The class is used to perform mapping operations. It keeps certificate ID,
 * principal ID and mapping type
 */
public class CertificateMapping {
    public static final String MAPPING_TYPE_USER = "user";

    private String certificateID;

    private String principalID;

    private String mappingType;

    public CertificateMapping(String  certificateID, String principalID, String mappingType) {
        this.certificateID = certificateID;
        this.principalID = principalID;
        this.mappingType = mappingType;
    }

    /**
     * Leaves the mapping type null, for a mapping with no type.
     */
    public CertificateMapping(String  certificateID, String principalID) {
        this.certificateID = certificateID;
        this.principalID = principalID;
        this.mappingType = null;
    }

    public String getCertificateID() {
        return certificateID;
    }

    public String getMappingType() {
        return mappingType;
    }

    public String getPrincipalID() {
        return principalID;
    }
}

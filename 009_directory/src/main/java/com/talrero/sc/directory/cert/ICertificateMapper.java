package com.talrero.sc.directory.cert;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipal;

import java.util.List;

/**
 * This interface represents a generic Verifiable Certificate Mapper.
 * Certificate mapping specifies a relation between certificate and some object
 * from a third party repository (User Managment in Directory in particular case)
 *
 */
public interface ICertificateMapper {
   void addMapping(CertificateMapping certificateMapping) throws DirectoryException;

   void removeMapping(CertificateMapping certificateMapping) throws DirectoryException;

   /**
    * Returns at most one principal. Certificate.getUser passes a null mapping type and treats a
    * null result as "no mapping".
    */
   IDirectoryPrincipal getMappingByCertificateID(String certificateID, String mappingType) throws DirectoryException;

   /**
    * Goes the other way: it lists the certificates mapped to one principal.
    */
   List<ICertificate> getMappingsByPrincipalID(String principalID, String mappingType)
           throws DirectoryException;

}

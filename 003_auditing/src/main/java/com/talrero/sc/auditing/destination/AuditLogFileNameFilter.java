package com.talrero.sc.auditing.destination;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <code>AuditLogFileNameFilter</code> class is a simple <code>FilenameFilter</code> implementation, which can accept
 * the valid audit log file names based on their naming patterns.
 *
 */
class AuditLogFileNameFilter implements FilenameFilter
{
    private String parentDirName;
    private String baseFileName;
    
    /*
     * Class is encapsulated to local scope
     */
    AuditLogFileNameFilter(String inParentDirName, String inBaseFileName)
    {
        this.parentDirName = inParentDirName;
        this.baseFileName = inBaseFileName;
    }
    
    /*
     * Implements the decision making logic for the filtering. The filtering is done based on the parent directory
     * and the base file name of the expected file to match.
     * 
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(File inDir, String inName)
    {
        // getName keeps only the last path component of inName.
        File candidateFile = new File(inName);
        
        // Matches only the directory's own name, not its full path, and treats the base name as a
        // prefix: base "audit" also accepts "audit_1.log".
        return inDir.getName().equals(parentDirName) && candidateFile.getName().startsWith(baseFileName);
    }

}

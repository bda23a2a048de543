package com.talrero.sc.auditing.destination;

import java.io.File;
import java.util.Comparator;

/**
 * <code>AuditLogFileNameComparator</code> class is a <code>Comparator</code> that can help sort audit log file names based on their creation time.
 *
 */
class AuditLogFileNameComparator implements Comparator<File> 
{
    boolean ascending = true;
    
    /*
     * Class is encapsulated to local scope
     */
    AuditLogFileNameComparator(boolean inAscendFlag)
    {
        this.ascending = inAscendFlag;
    }

    /*
     * Compares two audit log files according to their creation dates, with specifying sort order as well.
     * 
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(File inFileLHS, File inFileRHS)
    {
        // Ordering is lexicographic on the date strings extracted from the file names, not on
        // file-system timestamps.
        String lhsFileDate = WmFileSystemDestination.extractLogFileDate(inFileLHS.getName());
        String rhsFileDate = WmFileSystemDestination.extractLogFileDate(inFileRHS.getName());
        
        // Descending order swaps the operands instead of negating the result.
        return ascending ? lhsFileDate.compareTo(rhsFileDate) : rhsFileDate.compareTo(lhsFileDate);
    }
}

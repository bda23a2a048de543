package com.talrero.sc.config;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.api.ConfigurationException;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is used to represent a "path-ish" pattern for
 * matching file paths. It is used to determine whether or not a
 * path should be associated with a ConfigurationListener.
 * <p>
 * We allow simple wildcard patterns using the "*" character to
 * match any number of text characters. This includes zero
 * characters, e.g. "foo*" matches both "foo" and "foolio".
 */
public class FilenamePattern {
	
    private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
    private final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader(this);
    
    private String pattern;
    private List<String> patternStack;

    /**
     * @param pat the pattern that is used to match the paths
     */
    public FilenamePattern(String pat) {

        if ((pat == null) || (pat.length() < 1)) {
            throw new ConfigurationException(BUNDLE_NAME, "0109", CLASS_LOADER);
        }
    	
        pattern = pat;
        patternStack = disassemble(pattern);
    }


    /**
     * @return the pattern text used to match paths
     */
    public String getPattern() {
        return pattern;
    }


    /**
     * Match path text against this pattern.
     *
     * @return true if the path matches this pattern
     */
    public boolean matches(String file) {

        if ((file == null) || (file.length() < 1)) {
            return false;
        }

        List<String> pstack = new LinkedList<String>(patternStack);
        // The file path is split the same way, so a path with an empty segment throws instead of
        // returning false.
        List<String> fstack = disassemble(file);

        boolean loose = false;
        List<String> pback = null;
        List<String> fback = null;

        while (pstack.size() != 0 || (fstack.size() != 0 && !loose && fback != null)) {
            String ppiece = pstack.size() != 0 ? pstack.get(0) : null;
            boolean consume = false;
            if ("**".equals(ppiece)) {
                loose = true;
                consume = true;
            }
            else if (fstack.size() == 0) {
                return false;
            }
            else {
                String fpiece = fstack.remove(0);
                if (ppiece != null && matchPiece(ppiece, fpiece)) {
                    if (loose) {
                        pback = new LinkedList<String>(pstack);
                        fback = new LinkedList<String>(fstack);
                    }
                    loose = false;
                    consume = true;
                }
                else if (!loose && fback == null) {
                    return false;
                }
                else if (!loose) {
                    pstack = pback;
                    fstack = fback;
                    loose = true;
                    consume = false;
                }
                else {
                    consume = false;
                }
            }
            if (consume) {
                pstack.remove(0);
            }
        }
        // Leftover file segments are accepted only after a trailing "**", so "**" alone matches
        // any non-empty path.
        return (fstack.size() == 0 || loose);
    }


    private boolean matchPiece(String ppiece, String fpiece)
    {
        boolean match = false;
        // A "*" stands for any text within a single segment, never across "/".
        if (ppiece.equals("*")) {
            match = true;
        }
        else if (ppiece.startsWith("*")) {
            match = fpiece.endsWith(ppiece.substring(1));
        }
        else if (ppiece.endsWith("*")) {
            match = (fpiece.startsWith(ppiece.substring(0,
                            ppiece.length() - 1)));
        }
        else {
            match = ppiece.equals(fpiece);
        }
        return match;
    }


    private List<String> disassemble(String path)
    {
        List<String> l = new LinkedList<String>();
        // String.split drops trailing empty strings, so "a/" is accepted as "a". "/a" and "a//b"
        // contain an empty segment and are rejected. "/" splits to nothing and fails the size
        // check below.
        for (String s : path.trim().split("/")) {
            s = s.trim();
            if (s.length() == 0) {
                throw new ConfigurationException(BUNDLE_NAME, "0107", path, CLASS_LOADER);
            }
            // Apart from "**", at most one "*" is allowed per segment, so "***" and "*a*" are
            // rejected.
            if (!s.equals("**")) {
	            int star1 = s.indexOf("*");
	            int star2 = s.indexOf("*", star1 + 1);
	            if (star2 >= 0) {
                    throw new ConfigurationException(BUNDLE_NAME, "0107", path, CLASS_LOADER);
	            }
            }
            l.add(s);
        }
        if (l.size() == 0) {
            throw new ConfigurationException(BUNDLE_NAME, "0107", path, CLASS_LOADER);
        }
        return l;
    }

}

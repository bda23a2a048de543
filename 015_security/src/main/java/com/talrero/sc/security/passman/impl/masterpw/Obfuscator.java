package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;
import com.talrero.sc.security.util.Bytes;

/**
 * Obfuscates/unobfuscates arrays of PasswordWrappers and arrays of bytes as a
 * set, used by those master password objects that also encrypt passwords (e.g.,
 * with JCE).
 */
public class Obfuscator {
    /**
     * This is a static-only helper and is never instantiated.
     */
    private Obfuscator() {
    }

    // ------------------------------------------------------------
    // Class methods
    // ------------------------------------------------------------
    /**
     * Zip one (PasswordWrapper) array and two (byte) arrays into a single array
     * in one call. The three arrays are associatively stored so that they can
     * be subsequently retrieved as three arrays, in same order as entered, in
     * one unDoIt call using complementary algorithms.
     *
     * @param inWraps Encrypted password wrappers
     * @param inSalt Salt bytes
     * @param inPw Password bytes
     * @return The zipped objects; null if the salt is null or empty
     */
    public static Object[] doIt(PasswordWrapper[] inWraps, byte[] inSalt, byte[] inPw) {
        Object[] returnObjects = null;

        // Only the salt is checked. inPw must not be null, or inPw.length throws.
        if ((inSalt == null) || (inSalt.length <= 0))
            return returnObjects;

        // Create, apply an algorithm for the array of indices
        byte[] indices = { 0, 1, 2, 3, 4 };
        // The obscured indices must still be the values 0..4, because each one is used below to
        // index contents. The algorithms applied to the indices are not stored; unDoIt recovers
        // the order from the indices alone.
        indices = obscure(indices, createAlgorithms(indices.length));

        // Create, apply algorithm for the salt
        int[][] saltAlgs = createAlgorithms(inSalt.length);
        byte[] obscSalt = obscure(inSalt, saltAlgs);

        // Create, apply algorithm for the password
        int[][] pwdAlgs = createAlgorithms(inPw.length);
        byte[] obscPwd = obscure(inPw, pwdAlgs);

        // ObjectArray to store the final, obscured content
        // First, because arrays are already unique, just put them into array in
        // known order; indices must match to determine the out-going algorithms
        Object[] contents = new Object[] { inWraps, saltAlgs, obscSalt, pwdAlgs, obscPwd };

        // Next, zip into one ObjectArray with only those six elements
        returnObjects = new Object[indices.length + 1];
        // Slot 0 holds the shuffled indices and slots 1..5 hold the contents in that order. For
        // example, indices {2,0,4,1,3} give {indices, obscSalt, inWraps, obscPwd, saltAlgs,
        // pwdAlgs}.
        returnObjects[0] = indices;
        for (int i = 0; i < indices.length; i++) {
            returnObjects[i + 1] = contents[indices[i]];
        }

        return returnObjects;
    }

    /**
     * Used to un-zip an object array containing one PasswordWrapper[] and two
     * byte array which has been zipped into one array. The three arrays were
     * associatively stored, so that they can be retrieved, in same order, as
     * entered.
     *
     * @param inObjects Object zipped into one array, all
     *    	fields remain in original index
     * @return The password wrappers, the salt and the password
     */
    public static Triad<PasswordWrapper[], byte[], byte[]> unDoIt(Object[] inObjects) throws MasterPasswordException {
        // Retrieve the index and the previous content of the encrypted objects
        byte[] indices = (byte[]) inObjects[0];
        // byValue[k] must be the position of content k within indices. With indices {2,0,4,1,3},
        // byValue[0] is 1, so the wrappers are read from slot 2.
        byte[] byValue = Bytes.indicesToValues(indices);

        // Get the actual password encrypted bytes - the PasswordWrapper
        int encPwIdx = byValue[0] + 1;
        // inObjects must have the six-slot layout built by doIt. Any other shape fails with a cast
        // or index exception.
        PasswordWrapper[] encPw = (PasswordWrapper[]) inObjects[encPwIdx];

        // Get, un-obscure, the encrypted salt
        int saltAlgsIdx = byValue[1] + 1;
        int[][] saltAlgs = (int[][]) inObjects[saltAlgsIdx];

        int obscSaltIdx = byValue[2] + 1;
        byte[] obscSalt = (byte[]) inObjects[obscSaltIdx];

        int pwdAlgsIdx = byValue[3] + 1;
        int[][] pwdAlgs = (int[][]) inObjects[pwdAlgsIdx];

        int obscPwdIdx = byValue[4] + 1;
        byte[] obscPwd = (byte[]) inObjects[obscPwdIdx];

        // The algorithm tables saved with each array are applied in reverse mode to restore the
        // original bytes.
        byte[] salt = unobscure(obscSalt, saltAlgs);
        byte[] pwd = unobscure(obscPwd, pwdAlgs);

        return new Triad<PasswordWrapper[], byte[], byte[]>(encPw, salt, pwd);
    }

    /*
     * Creates the obscuring algorithms for an array of the given size.
     */
    private static int[][] createAlgorithms(int maxSize) {
        final int SWAP_ALGORITHM = 100;
        final int ROUND_ALGORITHM = 50;

        return Bytes.createAlgorithms(maxSize, SWAP_ALGORITHM, ROUND_ALGORITHM);
    }

    private static byte[] obscure(byte[] s, int[][] algorithms) {
        return Bytes.applyAlgorithms(s, algorithms, false);
    }

    private static byte[] unobscure(byte[] s, int[][] algorithms) {
        return Bytes.applyAlgorithms(s, algorithms, true);
    }

    /**
     * This is an immutable holder for the three arrays returned by unDoIt, kept in the same order
     * they were given to doIt.
     */
    public static class Triad<T1, T2, T3> {
        T1 first;
        T2 second;
        T3 third;

        Triad(T1 inFirst, T2 inSecond, T3 inThird) {
            first = inFirst;
            second = inSecond;
            third = inThird;
        }

        public T1 getFirst() {
            return first;
        }

        public T2 getSecond() {
            return second;
        }

        public T3 getThird() {
            return third;
        }
    }
}

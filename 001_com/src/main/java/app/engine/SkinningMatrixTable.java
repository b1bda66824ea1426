/*
 * Rejects int index arrays longer than IxleDex.MAX_NUM_HW_MATRICES: the private constructor throws
 * IllegalArgumentException naming both lengths.
 */
package app.engine;

import com.ixledex.IxleDex;

final class SkinningMatrixTable {
    private int[] matrixIndices;
    private int lastIndex;

    private int boneOffset;
    private int weightOffset;
    private int normalOffset;
    private int tangentOffset;
    private int colorOffset;
    private int uvOffset;

    private SkinningMatrixTable(int[] matrixIndices) {
        // A length exactly equal to the maximum is accepted.
        if (matrixIndices.length > IxleDex.MAX_NUM_HW_MATRICES) {
            throw new IllegalArgumentException(matrixIndices.length + " > " + IxleDex.MAX_NUM_HW_MATRICES);
        }
    }
}

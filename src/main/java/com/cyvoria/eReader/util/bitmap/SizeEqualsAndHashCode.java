/*
 * Static helpers give ISize implementations value equality and a hash from width and height, so
 * two ISize objects of any classes are equal when their sizes match.
 */
package com.cyvoria.eReader.util.bitmap;

/**
 * Utility class for implementing equality and hash code in {@link ISize}
 */
public class SizeEqualsAndHashCode {
    
    private SizeEqualsAndHashCode() {
    }
    
    static boolean equals(ISize size, Object o) {
        if (size == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (o instanceof ISize) {
            final ISize other = (ISize) o;

            if (size.width() != other.width()) {
                return false;
            }

            if (size.height() != other.height()) {
                return false;
            }

            return true;
        }

        return false;
    }
    
    static int hashCode(ISize size) {
        // Equal sizes always hash the same, e.g. 3x4 gives 31*3+4 = 97.
        return 31 * size.width() + size.height();
    }
}

/*
 * Vector that adopts a given array as storage, with the given element count.
 */
package javax.microedition.m3g;

import java.util.Vector;

class LoaderVector extends Vector {

    public LoaderVector(Object[] elements, int numElements) {
        this.elementData  = elements;
        this.elementCount = numElements;
    }
}

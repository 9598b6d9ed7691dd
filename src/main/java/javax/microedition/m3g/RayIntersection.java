/*
 * Holds the outcome of one pick: the ray used, the node and submesh hit, the distance along the
 * ray, the surface normal and S and T coordinates for each texture unit. clear resets every field
 * to the no-hit state, setDistance accepts only hits closer than the one already stored, and set
 * copies a whole result from another instance. The getters expose the stored values, with distance
 * zero and a null node meaning nothing was hit.
 */
package javax.microedition.m3g;

/**
 * RayIntersection objects store the intersection information given by
 * <CODE>pick(float, float, Camera, RayIntersection)</CODE> and
 * <CODE>pick(int, float, float, float, float, float, float, Group,
 *             RayIntersection).</CODE>
 *
 * @see      World
 */
public class RayIntersection {

    // rayOrigin, rayDirection
    float iOriginX;
    float iOriginY;
    float iOriginZ;

    float iDirectionX;
    float iDirectionY;
    float iDirectionZ;

    Node iNode;
    int iSubmesh;
    float iDistance;

    float iNormalX;
    float iNormalY;
    float iNormalZ;

    /**
     * Two entries per texture unit, S at index 2u and T at 2u + 1; the length is fixed at
     * construction.
     */
    final float[] iTexCoords;


    public RayIntersection() {

        Graphics3D.getInstance();   // make sure that contexts have been initialized
        // Sized from the unit count, which is read only after the instance above exists; with 2
        // units the array holds 4 floats.
        iTexCoords = new float[Graphics3D.getNumTextureUnits() * 2];

        // Puts the new object in the no-hit state that the getters document.
        clear();
    }


    /**
     * Restores the defaults: zero origin, direction and normal both (0, 0, 1), no node, submesh 0,
     * distance 0 and every texture coordinate 0.
     */
    final void clear() {
        iOriginX = 0.0f;
        iOriginY = 0.0f;
        iOriginZ = 0.0f;

        iDirectionX = 0.0f;
        iDirectionY = 0.0f;
        iDirectionZ = 1.0f;

        iNode = null;
        iSubmesh = 0;

        iDistance = 0.0f;

        iNormalX = 0.0f;
        iNormalY = 0.0f;
        iNormalZ = 1.0f;

        // Covers every texture entry, so no S or T value from an earlier pick survives.
        for (int i = iTexCoords.length - 1; i >= 0; --i) {
            iTexCoords[i] = 0.0f;
        }

        return;
    }


    /**
     * Retrieves the node that was intersected, or null if no intersection
     * occurred.
     * @return the intersected node or null if none.
     *
     */
    public Node getIntersected() {
        return iNode;
    }


    /**
     * Retrieves the "pick ray" that was used to perform the pick
     * operation. The array is filled with the origin and
     * direction of the ray as needed in the pick operation (see the class
     * description). The 6 values are positioned sequentially into the
     * array, beginning from the first element. The ray is copied
     * verbatim as it was passed in, without any normalization.
     * @param aRay the array to receive the pick ray: ox, oy, oz,
     * dx, dy, dz.
     *
     * @throws NullPointerException if <CODE>aRay</CODE> is null.
     * @throws IllegalArgumentException if <CODE>aRay</CODE> has fewer
     *         than 6 elements.
     */
    public void getRay(final float[] aRay) {
        // Holds the lock on Graphics3D.class while checking and copying, so the copy does not
        // interleave with other code that synchronizes on that class.
        synchronized (Graphics3D.class) {
            if (aRay == null) {
                throw new NullPointerException("null array");
            }

            if (aRay.length < 6) {
                throw new IllegalArgumentException("too small array");
            }

            aRay[0] = iOriginX;
            aRay[1] = iOriginY;
            aRay[2] = iOriginZ;
            aRay[3] = iDirectionX;
            aRay[4] = iDirectionY;
            aRay[5] = iDirectionZ;
        }
    }


    /**
     * Retrieves the distance of the intersection from the
     * viewing camera. The eye is conceptually at the origin of the
     * pick ray.
     * This method returns zero if no intersection has been reported
     * with the RayIntersection object.
     */
    public float getDistance() {
        return iDistance;
    }


    /**
     * Retrieves the index of the interesected submesh.
     * This method returns zero if no intersection has been reported
     * with the RayIntersection object or the intersecting node
     * cannot be determined to be of type Mesh.
     * If the intersection point is on the border of two submeshes,
     * the number of the submesh closer to the pick ray origin is returned.
     * If two or more submeshes are at the same distance from the pick
     * ray origin, the minimum of the submesh indices is returned.
     */
    public int getSubmeshIndex() {
        return iSubmesh;
    }


    /**
     * Retrieves the S component of the texture coordinates at the
     * intersection point.
     *
     * @param aIndex  the index of the texture unit
     *
     * @throws IndexOutOfBoundsException if <CODE>aIndex</CODE> is
     *         less than 0 or greater than or equal to the value
     *         returned by
     *         Graphics3D.getProperties().getMaxTextureUnits().
     * @see Graphics3D#getProperties
     */
    public float getTextureS(int aIndex) {
        // length >> 1 is the number of texture units: with 4 entries, indices 0 and 1 are valid
        // and 2 throws.
        if (aIndex < 0 || aIndex >= iTexCoords.length >> 1) {
            throw new IndexOutOfBoundsException("bad index");
        }
        // Index 1 reads S from entry 2.
        return iTexCoords[aIndex * 2];
    }


    /**
     * Retrieves the T component of the texture coordinates at the
     * intersection point.
     * @param aIndex     the index of the texture unit
     *
     * @throws IndexOutOfBoundsException if <CODE>aIndex</CODE> is
     *         less than 0 or greater than or equal to the value
     *         returned by
     *         Graphics3D.getProperties().getMaxTextureUnits().
     * @see Graphics3D#getProperties
     */
    public float getTextureT(int aIndex) {
        if (aIndex < 0 || aIndex >= iTexCoords.length >> 1) {
            throw new IndexOutOfBoundsException("bad index");
        }
        // Index 1 reads T from entry 3.
        return iTexCoords[aIndex * 2 + 1];
    }


    /**
     * Retrieves the X component of the normal vector calculated
     * at the intersection point, or 0 if no intersection has
     * been reported with the RayIntersection object.
     */
    public float getNormalX() {
        return iNormalX;
    }


    /**
     * Retrieves the Y component of the normal vector calculated
     * at the intersection point, or 0 if no intersection has
     * been reported with the RayIntersection object.
     */
    public float getNormalY() {
        return iNormalY;
    }


    /**
     * Retrieves the Z component of the normal vector calculated
     * at the intersection point, or 1 if no intersection has
     * been reported with the RayIntersection object.
     */
    public float getNormalZ() {
        return iNormalZ;
    }


    /**
     * Set the distance. The new distance is set only if it is in front
     * of the ray origin and if it is in front of the previous
     * intersection. The method returns true if the distance is accepted
     */
    final boolean setDistance(float aDistance) {
        // Zero and negative distances are refused, so a stored 0 can keep meaning no hit.
        if (aDistance <= 0.0f) {
            return false;
        }

        // Accepts the first hit or any strictly closer one: starting from 0, setting 5 returns
        // true, then 3 returns true, then 4 or another 3 returns false and the stored 3 stays.
        if (iDistance == 0.0f || !(aDistance >= iDistance)) {
            iDistance = aDistance;
            return true;
        }

        return false;
    }


    /**
     * Copies every field of aRi into this object; the node reference itself is shared, not
     * duplicated.
     */
    final void set(RayIntersection aRi) {

        iOriginX = aRi.iOriginX;
        iOriginY = aRi.iOriginY;
        iOriginZ = aRi.iOriginZ;

        iDirectionX = aRi.iDirectionX;
        iDirectionY = aRi.iDirectionY;
        iDirectionZ = aRi.iDirectionZ;

        iNode = aRi.iNode;
        iSubmesh = aRi.iSubmesh;

        iDistance = aRi.iDistance;

        iNormalX = aRi.iNormalX;
        iNormalY = aRi.iNormalY;
        iNormalZ = aRi.iNormalZ;

        // Copies as many entries as this array holds, so aRi's array must be at least as long or
        // arraycopy throws.
        System.arraycopy(aRi.iTexCoords, 0, iTexCoords, 0, iTexCoords.length);

        return;
    }


}

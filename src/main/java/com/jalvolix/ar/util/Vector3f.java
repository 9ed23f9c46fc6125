/*
 * An immutable three-component float vector that can take its dot product with another.
 */
package com.jalvolix.ar.util;

/**
 * An immutable 3D vector.
 */
public class Vector3f {

    private final float x;
    private final float y;
    private final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    /**
     * Sums the products of matching components; for example (1, 2, 3) with (4, 5, 6) gives 4 + 10
     * + 18 = 32.
     */
    public float dotProduct(Vector3f other) {
        return x * other.x + y * other.y + z * other.z;
    }
}

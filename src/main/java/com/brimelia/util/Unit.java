/*
 * One shared Unit, created on the first getUnit call and returned afterwards, whose text form is
 * "unit".
 */
package com.brimelia.util;

/**
 * @brief Singleton représentant l'unité
 */
public class Unit {

    private static Unit mUnit = null;

    public static Unit getUnit() {
        if (mUnit == null) {
            mUnit = new Unit();
        }

        return mUnit;
    }

    @Override
    public String toString() {
        return "unit";
    }
}

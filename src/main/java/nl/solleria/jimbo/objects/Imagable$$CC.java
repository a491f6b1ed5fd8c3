package nl.solleria.jimbo.objects;

import android.support.v4.util.Pair;

public abstract class Imagable$$CC {
    /**
     * Returns null for every argument and never calls the argument's own getFocus override.
     */
    public static Pair getFocus(Imagable imagable) {
        return null;
    }
}

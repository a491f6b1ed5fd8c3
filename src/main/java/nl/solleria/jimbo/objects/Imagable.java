/*
 * Something that can show a thumbnail; its focus is null unless an implementer such as Image
 * overrides getFocus.
 */
package nl.solleria.jimbo.objects;

import android.support.v4.util.Pair;

public interface Imagable {

    String getThumbNailImageUrl();
    default Pair<Double,Double> getFocus()
    {
        return null;
    }
}

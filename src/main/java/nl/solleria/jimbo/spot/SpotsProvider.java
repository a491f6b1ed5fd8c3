package nl.solleria.jimbo.spot;

import java.util.List;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;

/**
 * Supplies spots as a list per filter, or one spot by its node id.
 */
public interface SpotsProvider extends ListDataProvider<List<SpotResult>, SpotsFilter>, ObjectDataProvider<Spot, String> {
}

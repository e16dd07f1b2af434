// Stand-in for the host application: helpers for contributed configuration.
package ch.tocco.nice2.toolbox.container;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

public final class ContainerUtils {
    private ContainerUtils() {
    }

    // A new list, sorted stably by order (equal orders keep their contributed order).
    public static <T extends OrderableContribution> List<T> order(Logger log, List<T> list, String name) {
        List<T> ordered = new ArrayList<>(list);
        ordered.sort(Comparator.comparingInt(OrderableContribution::getOrder));
        if (log.isDebugEnabled()) {
            for (T contribution : ordered) {
                log.debug("Ordered {} {} (order {})", name, contribution, contribution.getOrder());
            }
        }
        return ordered;
    }
}

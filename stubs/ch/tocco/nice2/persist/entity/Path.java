// Stand-in for the host application: a dotted path of relation and field names.
package ch.tocco.nice2.persist.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Path {
    public enum Feature {
        /** Steps may be any text, not only identifiers. */
        LENIENT
    }

    private final List<Step> steps;

    private Path(List<Step> steps) {
        this.steps = steps;
    }

    public static Path parse(String path, Feature... features) {
        List<Step> steps = new ArrayList<>();
        for (String step : path.split("\\.")) {
            if (features.length == 0 && !step.matches("[\\w-]+")) {
                throw new IllegalArgumentException("Invalid path: '" + path + "'");
            }
            steps.add(new Step(step));
        }
        return new Path(steps);
    }

    public int length() {
        return steps.size();
    }

    public List<Step> getSteps() {
        return steps;
    }

    /** This path without its last step. */
    public Path stepUp() {
        return new Path(steps.subList(0, steps.size() - 1));
    }

    public Step getHead() {
        return steps.get(0);
    }

    public Step getTail() {
        return steps.get(steps.size() - 1);
    }

    @Override
    public String toString() {
        return steps.stream().map(Step::getIdentifier).collect(Collectors.joining("."));
    }

    public static class Step {
        private final String identifier;

        Step(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}

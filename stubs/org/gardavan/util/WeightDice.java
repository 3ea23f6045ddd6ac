/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks one of its surfaces at random, each as likely as its share of the total weight.
 */
public class WeightDice {

    protected List<Object> surfaces = new ArrayList<>();

    protected List<Double> weights = new ArrayList<>();

    protected double totalWeight = 0;

    public void addSurface(Object surface, double weight) {
        surfaces.add(surface);
        weights.add(weight);
        totalWeight += weight;
    }

    /**
     * @return the surface thrown, or null when no surface has any weight
     */
    public Object dice() {
        double point = ThreadLocalRandom.current().nextDouble() * totalWeight;
        for (int i = 0; i < surfaces.size(); i++) {
            point -= weights.get(i);
            if (point < 0) {
                return surfaces.get(i);
            }
        }
        return null;
    }
}

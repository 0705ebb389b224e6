package com.miviria.divestory.datas;

/** One depth sample of a dive: metres and water temperature in °C. */
public class DivePoint {
    public float depth;
    public float temperature;

    public DivePoint(float depth, float temperature) {
        this.depth = depth;
        this.temperature = temperature;
    }
}

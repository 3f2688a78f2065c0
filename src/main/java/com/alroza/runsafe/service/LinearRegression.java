package com.alroza.runsafe.service;

// SKELETON: to be written for real
public class LinearRegression {
    public LinearRegression(double[] y, double[][] x, double[] weight) { }
    public double[] getCoefficients() { return new double[2]; }
}

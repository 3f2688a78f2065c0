package com.alroza.runsafe.service;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Weighted least squares fit of y on the rows of x (x[k][i] is regressor k of sample i). Each
 * sample is scaled by the square root of its weight and the scaled system is solved by ordinary
 * least squares, so coefficients[k] belongs to row k of x.
 */
public class LinearRegression {
    private final double[] _coefficients;

    public LinearRegression(double[] y, double[][] x, double[] weight) {
        double[] yw = new double[y.length];
        double[][] xw = new double[y.length][x.length];
        for (int i = 0; i < y.length; i++) {
            double w = Math.sqrt(weight[i]);
            yw[i] = y[i] * w;
            for (int k = 0; k < x.length; k++) {
                xw[i][k] = x[k][i] * w;
            }
        }
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        // The intercept, if any, is a row of x (LocationProcessor passes a row of ones).
        ols.setNoIntercept(true);
        ols.newSampleData(yw, xw);
        _coefficients = ols.estimateRegressionParameters();
    }

    public double[] getCoefficients() {
        return _coefficients;
    }
}

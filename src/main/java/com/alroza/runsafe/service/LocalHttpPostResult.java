package com.alroza.runsafe.service;

// SKELETON: to be written for real
public class LocalHttpPostResult {
    public boolean _serverError = true;
    public int getInt(String name, int defaultValue) { return defaultValue; }
    public String getString(String name, String defaultValue) { return defaultValue; }
}

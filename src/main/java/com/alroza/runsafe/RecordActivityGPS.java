/*
 * Subclass of RecordActivity that adds no members of its own.
 */
package com.alroza.runsafe;

public class RecordActivityGPS extends RecordActivity {}

package com.alroza.runsafe.service;

// SKELETON: to be written for real
public class LocalHttpPost {
    public LocalHttpPost(String url) { }
    public void exec() { }
    protected void onPostExecute(LocalHttpPostResult result) { }
}

package com.alroza.runsafe.oauth;

import android.app.Activity;

// SKELETON: to be written for real
public class OauthActivity extends Activity {
}

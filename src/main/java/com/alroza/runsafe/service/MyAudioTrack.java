/*
 * Wraps the platform AudioTrack so that pause, play and stop swallow any exception the platform
 * call throws instead of passing it to the caller; every other behaviour is inherited unchanged.
 */
package com.alroza.runsafe.service;

import android.media.AudioTrack;

public class MyAudioTrack extends AudioTrack {
	 @Override
	public void pause() {
    	try
    	{
    		super.pause();
    	}
    	catch(Exception e)
    	{
    		
    	}
	}
	
	@Override
	public void play() {
    	try
    	{
    		super.play();
    	}
    	catch(Exception e)
    	{
    		
    	}
	}

	@Override
	public void stop() {
    	try
    	{
    		super.stop();
    	}
    	catch(Exception e)
    	{
    		
    	}
	}

	/**
	 * Unlike the three overrides, construction still throws, passing all arguments straight to
	 * AudioTrack.
	 */
	public MyAudioTrack(int streamType, int sampleRateInHz, int channelConfig,
			int audioFormat, int bufferSizeInBytes, int mode)
			throws IllegalArgumentException {
		super(streamType, sampleRateInHz, channelConfig, audioFormat,
				bufferSizeInBytes, mode);
	}
}

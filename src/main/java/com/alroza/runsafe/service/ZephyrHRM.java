/*
 * Background thread that once a second checks Bluetooth, finds the first bonded device whose name
 * starts with HXM, opens a BTClient to it and reports status changes through
 * onZephyrStatusReceived. Once the client connects, ConnectedListener turns each heart-rate packet
 * into a ZEPHYR message for _mainHandler, which averages the battery readings and calls
 * onZephyrDataReceived. The constructor starts the thread itself; signalStop ends the loop, after
 * which the thread closes the client.
 */
package com.alroza.runsafe.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

/**
 * Subclasses supply both callbacks: status arrives on this thread, while data arrives on the
 * thread whose Looper _mainHandler was bound to at construction.
 */
public abstract class ZephyrHRM extends Thread {

	BTClient _bt;
	ZephyrProtocol _protocol;
    private int _count = 10;
    BluetoothAdapter _adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Volatile because signalStop writes it from another thread while run reads it.
     */
    private volatile boolean _stopThread = false;
    /**
     * Last status passed on; setStatus compares against it so a repeated status is not sent again.
     */
    private String _lastStatus = "";
    /**
     * Battery readings since the last average; _batteryLevel holds that average, with 0 treated as
     * no value yet.
     */
    private int _batteryCount = 0;
    private int _batterySum = 0;
    private int _batteryLevel = 0;
    
    ConnectedListener _connectedListener;
	
	public ZephyrHRM()
	{
        // Without an adapter only the status is reported and the thread is never started.
        if(_adapter == null)
        	setStatus("Device does not have Bluetooth");
        else {
        	this.start();
        }
	}

	@Override
	public void run() {
        // Connection state machine.
		
		int state = 0;
		_bt = null;
		_connectedListener = new ConnectedListener(_mainHandler);
		
		while(!_stopThread)
		{
			if(state == 0) {
				if(_adapter.isEnabled()) {
					state = 1;
				} else {
					setStatus("Bluetooth is off");
					// Any client is dropped while Bluetooth is off, so a fresh one is built once
					// it returns.
					resetBTClient();
					state = 0;
				}
			}
			if(state == 1) {
				if(_bt != null) {
					if(_bt.IsConnected()) {
						state = 3;
					} else {
						// A client that lost its link is discarded; the next pass sees _bt null
						// and goes to state 2.
						resetBTClient();
						state = 0;
					}
				} else {
					state = 2;
				}
			}
			if(state == 2) {
				
	        	// Get the zephyr mac id
	        	String BhMacID = null;
	        	Set<BluetoothDevice> pairedDevices = _adapter.getBondedDevices();

	        	if (pairedDevices.size() > 0) {
	        	    for (BluetoothDevice btDevice : pairedDevices) {
	        	        // The first match in the bonded set wins; devices with a null name are
	        	        // skipped.
	        	        if(btDevice.getName() != null && btDevice.getName().startsWith("HXM")) {
	        	        	BhMacID = btDevice.getAddress();
	        	        	break;
	        	        }
	        	    }
	        	}

	        	if(BhMacID == null) {
	    			setStatus("Zephyr is not paired");
	    			resetBTClient();
	    			state = 0;
	        	} else {	  	
		            _adapter.getRemoteDevice(BhMacID);
			        
		            _bt = new BTClient(_adapter, BhMacID);
		            _bt.addConnectedEventListener(_connectedListener);
		            // Only a client already connected is started; otherwise it is thrown away and
		            // the search repeats a second later.
		            if(_bt.IsConnected()) {
		                _bt.start();
		                state = 3;
		            } else {
		                setStatus("Zephyr is paired but won't communicate");
		    			resetBTClient();
		    			state = 0;
		            }
	        	}		            
			}
			if(state == 3) {
				setStatus("OK");
				state = 0;
			}
			
			// Sleep for 1 second.
			try {
				// signalStop does not interrupt, so stopping can take up to about one second.
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Exit thread.
		resetBTClient();
		
	} // end run.

	/// 
	/// Closes the bt client.
	/// 
	private void resetBTClient() { 
		// The listener is removed and the client closed only while connected; a disconnected
		// client is just dropped.
		if(_bt != null) {
			if(_bt.IsConnected()) {
				_bt.removeConnectedEventListener(_connectedListener);
				_bt.Close();
			}
			_bt = null;
		} 
	}
		
	abstract void onZephyrStatusReceived(String status);
	abstract void onZephyrDataReceived(String heartRate, String battery);
	
	protected static final int ZEPHYR = 0x100;

	private void setStatus(String newStatus) {
		if(!newStatus.equals(_lastStatus)) {
			onZephyrStatusReceived(newStatus);
			_lastStatus = newStatus;
		}
	}

    final Handler _mainHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == ZEPHYR){
            	// Parses the Battery string put in by ConnectedListener; a non-numeric value would
            	// throw here.
            	_batterySum += Integer.parseInt(msg.getData().getString("Battery"));
            	_batteryCount ++;
            	// The first reading sets the level at once; after that it is recomputed every 20
            	// readings, e.g. a sum of 1930 over 20 gives 96, and the sum and count restart.
            	if(_batteryCount >= 20 || _batteryLevel == 0) {
	            	_batteryLevel = (int)((double)_batterySum / (double)_batteryCount);
	            	_batteryCount = 0;
	            	_batterySum = 0;
            	}
            		
            	// Sends the last computed average, not this packet's own battery reading.
            	onZephyrDataReceived(msg.getData().getString("HeartRate"), String.format("%d", _batteryLevel));
            }           
        }
    };
	
	
    public class ConnectedListener extends ConnectListenerImpl {
    	
    	/**
    	 * Packets with any other message ID are ignored.
    	 */
    	private static final int HR_SPD_DIST_PACKET = 0x26;    	

    	private Handler _handler;
    	private HRSpeedDistPacketInfo HRSpeedDistPacket = new HRSpeedDistPacketInfo();

    	public ConnectedListener(Handler handler) {
    		super(handler, null);
    		_handler = handler;
    	}
    	
    	@Override
    	public void Connected(ConnectedEvent<BTClient> eventArgs) {
    		// Called when the client connects; builds a protocol on its comms so each matching
    		// packet is parsed and posted as a ZEPHYR message carrying HeartRate and Battery
    		// strings, the keys _mainHandler reads.
    		ZephyrProtocol protocol = new ZephyrProtocol(eventArgs.getSource().getComms());
    		protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {
				public void ReceivedPacket(ZephyrPacketEvent eventArgs) {
					ZephyrPacketArgs msg = eventArgs.getPacket();
					int MsgID = msg.getMsgID();
					
					if (HR_SPD_DIST_PACKET == MsgID) {
						byte [] DataArray = msg.getBytes();
						
						int HRate = HRSpeedDistPacket.GetHeartRate(DataArray);
						int BatteryChargeInd = HRSpeedDistPacket.GetBatteryChargeInd(DataArray);
						Bundle bundle = new Bundle();
						bundle.putString("HeartRate", String.valueOf(HRate));
						bundle.putString("Battery", String.valueOf(BatteryChargeInd));
						final Message msg1 = _handler.obtainMessage(ZEPHYR);
						msg1.setData(bundle);
						// Hands the values to the handler's thread, so the data callback does not
						// run on the Bluetooth reading thread.
						_handler.sendMessage(msg1);
					}
	
				} });
    		

    	}


    }
    
    /**
     * Only sets the flag; run notices it at the top of its next pass.
     */
    public void signalStop () {
    	_stopThread = true;
    }
    
    
    
    private class BTBondReceiver extends BroadcastReceiver
    {
        /// <summary>
        /// Logs the bond state of the device.
        /// </summary>
        /// <param name="intent">Intent passed to BroadcastReceiver.</param>
        public void onReceive(Context context, Intent intent) 
        {
        	// Looks up the device named in the intent's device extra and logs its bond state.
        	Bundle b = intent.getExtras();
        	BluetoothDevice device = _adapter.getRemoteDevice(b.get("android.bluetooth.device.extra.DEVICE").toString());
        	Log.d("Bond state", "BOND_STATED = " + device.getBondState()); 
        }
    }

    private class BTBroadcastReceiver extends BroadcastReceiver
    {
        /// <summary>
        /// Auto-pair with passkey.
        /// </summary>
        /// <param name="intent">Intent passed to BroadcastReceiver.</param>
        public void onReceive(Context context, Intent intent) 
        {
        	Log.d("BTIntent", intent.getAction());
            Bundle b = intent.getExtras();
            Log.d("BTIntent", b.get("android.bluetooth.device.extra.DEVICE").toString());
            Log.d("BTIntent", b.get("android.bluetooth.device.extra.PAIRING_VARIANT").toString());
            
            try
            {
                // Converts a fixed PIN with BluetoothDevice's convertPinToBytes and applies it
                // with setPin, both found by reflection, then logs the result; reflection failures
                // are printed and otherwise ignored.
                BluetoothDevice device = _adapter.getRemoteDevice(b.get("android.bluetooth.device.extra.DEVICE").toString());
                Method m = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
                byte[] pin = (byte[])m.invoke(device, "1234");
                m = device.getClass().getMethod("setPin", pin.getClass());
                Object result = m.invoke(device, pin);
                Log.d("BTTest", result.toString());    	    	
            }
            catch(SecurityException e){e.printStackTrace();} 
            catch(NoSuchMethodException e){e.printStackTrace();} 
            catch(IllegalArgumentException e){e.printStackTrace();} 
            catch(IllegalAccessException e) {e.printStackTrace();}
            catch(InvocationTargetException e){e.printStackTrace();} 
        }
    }    

}

/*
 * Drives MainService through Robolectric's Bluetooth shadows and checks the heart-rate status it
 * reports in each setup: adapter off, no named device bonded, and the HxM paired with no data. It
 * then feeds one HxM frame through the paired device's socket and checks that RecordActivity's
 * treadmill screen shows the reading. Each test registers the service with Host.register and waits
 * with Host.idleUntil, because readings come from background work that posts to the main looper.
 * Each test ends by calling onDestroy on the service.
 */
package com.alroza.runsafe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.alroza.runsafe.service.MainService;
import com.android.vending.billing.BillingServiceStandIn;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

/** MainService's heart-rate monitor: the HxM's status and readings, as RecordActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateMonitorTest {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final App app = (App) RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice hxm = ShadowBluetoothDevice.newInstance("00:07:80:12:34:56");

	/** Pairs the HxM and returns the socket a connection to it gets (Robolectric hands out one). */
	private BluetoothSocket pairHxm() throws Exception {
		// The name is what sets this device apart from the nameless one in the first test, which
		// leaves the status at not paired.
		shadowOf(hxm).setName("HXM012345");
		shadowOf(adapter).setBondedDevices(Collections.singleton(hxm));
		return hxm.createRfcommSocketToServiceRecord(SERIAL_PORT);
	}

	@Test
	public void reportsWhyThereIsNoHeartRate() throws Exception {
		// The service is created while the shadow adapter is still disabled, so its first status
		// is the Bluetooth-off one.
		MainService service = Host.register(app, new BillingServiceStandIn());
		// idleUntil gives up quietly after its 500 rounds, so the assertEquals after each wait is
		// what fails with a readable message.
		Host.idleUntil(() -> "Bluetooth is off".equals(service.getHeartRateStatus()));
		assertEquals("Bluetooth is off", service.getHeartRateStatus());

		shadowOf(adapter).setEnabled(true);
		// a bonded device that gives no name is passed over
		shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
		Host.idleUntil(() -> "Zephyr is not paired".equals(service.getHeartRateStatus()));
		assertEquals("Zephyr is not paired", service.getHeartRateStatus());

		// The socket is closed before the service can read from it, so the HxM counts as paired
		// but silent and no reading replaces "---".
		pairHxm().close();
		Host.idleUntil(() -> service.getHeartRateStatus().endsWith("communicate"));
		assertEquals("Zephyr is paired but won't communicate", service.getHeartRateStatus());
		assertEquals("---", service.getHeartRate());
		service.onDestroy();
	}

	@Test
	public void recordScreenShowsTheHeartRateOfAPairedHxm() throws Exception {
		// The workout type is stored before the service and screen are created, so both find it
		// when they start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("NewWorkoutType", 3).commit();
		shadowOf(adapter).setEnabled(true);
		// Pairing comes before registering, so the service finds the HxM as soon as it starts.
		BluetoothSocket socket = pairHxm();
		MainService service = Host.register(app, new BillingServiceStandIn());
		RecordActivity activity = Robolectric.buildActivity(RecordActivityTreadmill.class).setup().get();

		// One HR/speed/distance frame: STX, id 0x26, 55 payload bytes (battery 87 %, 72 bpm), CRC-8, ETX.
		byte[] frame = new byte[60];
		// 60 bytes: 3 header bytes, the 55-byte payload, then CRC and ETX at 58 and 59.
		frame[0] = 0x02;
		frame[1] = 0x26;
		frame[2] = 55;
		// The payload starts at frame[3], so offsets 8 and 9 are the battery and heart-rate fields
		// that HRSpeedDistPacketInfo reads.
		frame[3 + 8] = 87;
		frame[3 + 9] = 72;
		frame[58] = (byte) 0xB0;
		frame[59] = 0x03;
		// Bytes written to the feeder become readable from the socket's input stream, as if the
		// HxM had sent them.
		shadowOf(socket).getInputStreamFeeder().write(frame);

		Host.idleUntil(() -> "72".equals(service.getHeartRate()));
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // RecordActivity's next refresh
		// Without the extra 200 ms the text view would still hold its text from before the frame
		// arrived.
		assertEquals("72", ((TextView) activity.findViewById(R.id.tvHeartRate)).getText().toString());
		assertEquals("OK", ((TextView) activity.findViewById(R.id.tvHeartRateStatus)).getText().toString());
		service.onDestroy();
	}
}

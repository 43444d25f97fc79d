/*
 * Drives FingerprintDeviceImpl through FingerSensor, whose place and lift calls decide what the
 * next read sees, and through FPHelperService, which is bound under the helper package. Each test
 * opens the shared singleton with a logical ID, and tearDown closes it, so every test starts with
 * the device closed. Asynchronous jobs report to a listener that appends to a synchronized list,
 * and the test thread polls that list. Helper-backed calls work with the helper installed at
 * version 81 but not at 80, and an open that uses the helper has to run off the main thread.
 */
package com.meltatia.sdk.fingerprint.impl;

import static com.meltatia.DeviceCodes.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.OperationResult;
import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.fingerprint.FingerprintNoneOperationResult;
import com.meltatia.fingerprint.FingerprintOperationResult;
import com.meltatia.fingerprint.FingerprintPressOperationResult;
import com.meltatia.fingerprint.FingerprintRemoveOperationResult;
import com.meltatia.fingerprint.FingerprintTimeoutOperationResult;
import com.meltatia.jniinterface.FingerSensor;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.standin.FPHelperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Fingerprint jobs through the sensor stand-ins and the helper service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintDeviceImplTest {
	/**
	 * The version check reads this package, and the bound component lives in it too.
	 */
	private static final String HELPER = "com.wizarpos.wizarviewagentassistant";
	/**
	 * The two byte strings differ, so a print matched against itself can be told apart from a
	 * print matched against the other finger.
	 */
	private static final byte[] ALICE = "alice right thumb".getBytes();
	private static final byte[] BOB = "bob left index".getBytes();
	private final Application app = RuntimeEnvironment.getApplication();
	private final FingerprintDevice device = FingerprintDeviceImpl.getInstance();
	/**
	 * Listener callbacks can arrive on another thread while the test thread polls size(), so the
	 * list is synchronized.
	 */
	private final List<OperationResult> results = Collections.synchronizedList(new ArrayList<OperationResult>());
	private final OperationListener listener = results::add;

	@Before
	public void setUp() {
		POSTerminalImpl.setAndroidContext(app);
		// Clears any finger an earlier test left on the sensor, so reads start with nothing
		// placed.
		FingerSensor.lift();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(HELPER,
				"com.wizarpos.wizarviewagentassistant.FPHelperService"), new FPHelperService());
		// With direct callbacks, onServiceConnected runs inside bindService and does not wait for
		// the main looper.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	@After
	public void tearDown() {
		// close fails when the test already closed the device, and tearDown ignores that failure.
		try {
			device.close();
		} catch (DeviceException e) {
			// closed already
		}
	}

	/**
	 * Registers the helper package at the given versionCode, so the next open sees that version.
	 */
	private void installHelper(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = HELPER;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Opens on a worker thread, as the helper service must be bound off the main thread. */
	private void openOnWorker(int logicalID) throws Exception {
		// The lambda can't throw a checked exception, so the failure is kept in a one-slot array
		// and rethrown on the calling thread after join.
		DeviceException[] failure = new DeviceException[1];
		Thread worker = new Thread(() -> {
			try {
				device.open(logicalID);
			} catch (DeviceException e) {
				failure[0] = e;
			}
		});
		worker.start();
		worker.join();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private void awaitResults(int count) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s, then asserts the exact count, so extra
		// results fail the test just like missing ones.
		for (int i = 0; i < 500 && results.size() < count; i++) {
			Thread.sleep(10);
		}
		assertEquals(count, results.size());
	}

	/**
	 * Waits the same 5 s for FingerSensor to report a blocked read and returns quietly on timeout,
	 * which leaves the later assertions to fail.
	 */
	private static void awaitWaitingRead() throws InterruptedException {
		for (int i = 0; i < 500 && FingerSensor.waiting() == 0; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void readsAndMatchesOnId0() throws Exception {
		device.open(0);
		FingerSensor.place(ALICE);
		FingerprintOperationResult read = device.waitForFingerprint(1000);
		assertEquals(1, read.getResultCode());
		Fingerprint alice = read.getFingerprint(0, 0);
		// A sensor read gives a 33-byte feature and an image 256 dots wide.
		assertEquals(33, alice.getFeature().length);
		assertEquals(256, alice.getImage().getWidth());
		FingerSensor.place(BOB);
		Fingerprint bob = device.waitForFingerprint(1000).getFingerprint(0, 0);
		// A print matched against itself scores 100, and a different finger scores under 60.
		assertEquals(100, device.match(alice, alice));
		assertTrue(device.match(alice, bob) < 60);
		FingerSensor.lift();
		// With the finger lifted, both a 100 ms wait and a 0 ms wait end with -4 rather than
		// blocking.
		assertEquals(-4, device.waitForFingerprint(100).getResultCode());
		assertEquals(-4, device.waitForFingerprint(0).getResultCode());
		assertEquals(-7, code(() -> device.match(alice, null)));
		// On ID 0 enroll gives -2, and a second open while the device is open gives -6.
		assertEquals(-2, code(() -> device.enroll(1, 100)));
		assertEquals(-6, code(() -> device.open(1)));
	}

	@Test
	public void listensForAFingerAndIsCancelled() throws Exception {
		device.open(0);
		FingerprintOperationResult[] cancelled = new FingerprintOperationResult[1];
		// A timeout of -1 sets no limit, so the read runs on its own thread and ends only when it
		// is cancelled.
		Thread reader = new Thread(() -> {
			try {
				cancelled[0] = device.waitForFingerprint(-1);
			} catch (DeviceException e) {
				throw new AssertionError(e);
			}
		});
		reader.start();
		awaitWaitingRead();
		// While that read is blocked, starting a listen is refused with -6.
		assertEquals(-6, code(() -> device.listenForFingerprint(listener, 100)));
		device.cancelRequest();
		reader.join();
		// cancelRequest ends the blocked read with result code 2 rather than an exception.
		assertEquals(2, cancelled[0].getResultCode());
		FingerSensor.place(BOB);
		device.listenForFingerprint(listener, 1000);
		awaitResults(1);
		assertEquals(1, results.get(0).getResultCode());
		assertNotNull(((FingerprintOperationResult) results.get(0)).getFingerprint(0, 0).getImage());
	}

	@Test
	public void usesTheHelperServiceFromVersion81() throws Exception {
		installHelper(81);
		assertEquals(-2, code(() -> device.open(1))); // main thread: the bind would block its callback
		// The failed open does not keep close from succeeding, so the worker's open starts from a
		// closed device.
		device.close();
		openOnWorker(1);
		FingerSensor.place(ALICE);
		byte[] alice = device.waitForFingerprint(1000).getFingerprint(0, 0).getFeature();
		FingerSensor.place(BOB);
		byte[] bob = device.waitForFingerprint(1000).getFingerprint(0, 0).getFeature();
		// With the helper, the first feature byte equals the format number: 1 here, and 5 after
		// convertFormat(alice, 1, 5).
		assertEquals(1, alice[0]);
		// compare works the opposite way to match: it gives 0 for identical features and more than
		// 21474 for different fingers.
		assertEquals(0, device.compare(alice, alice));
		assertTrue(device.compare(alice, bob) > 21474);
		// identify returns indexes into the candidate list, and alice sits at index 1 of (bob,
		// alice).
		assertArrayEquals(new int[] { 1 }, device.identify(alice, Arrays.asList(bob, alice), 1000));
		byte[] ansi = device.convertFormat(alice, 1, 5);
		assertEquals(5, ansi[0]);
		assertEquals(0, device.compareByFormat(ansi, 5, alice, 1));
		assertEquals(-1, device.compareByFormat(ansi, 1, alice, 1));
		device.close();
		// close unbinds the one connection and stops the helper service.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(HELPER, shadowOf(app).getNextStoppedService().getComponent().getPackageName());

		// At version 80, open on ID 2 still succeeds, but helper calls such as compare give -2.
		installHelper(80);
		openOnWorker(2);
		assertEquals(-2, code(() -> device.compare(alice, alice)));
	}

	@Test
	public void enrollsVerifiesAndKeepsTemplates() throws Exception {
		device.open(2);
		// Clearing first makes the stored IDs and status slots below predictable.
		device.delAllFingers();
		FingerSensor.place(ALICE);
		device.listenForEnroll(listener, 1000);
		// The listener receives four results in order: a none result, a press with enrollInfo 1, a
		// remove with enrollInfo 2, and the enrolled print.
		awaitResults(4);
		assertTrue(results.get(0) instanceof FingerprintNoneOperationResult);
		assertEquals(1, ((FingerprintPressOperationResult) results.get(1)).getEnrollInfo());
		assertEquals(2, ((FingerprintRemoveOperationResult) results.get(2)).getEnrollInfo());
		Fingerprint enrolled = ((FingerprintOperationResult) results.get(3)).getFingerprint(0, 0);
		assertEquals(5, enrolled.getFeature()[0]);
		// The WSQ image is 256 × 360 = 92160 bytes long.
		assertEquals(256 * 360, enrolled.getWsqImage().length);

		FingerSensor.place(BOB);
		// enroll returns the user ID it was given. verifyAll returns the stored ID that matches
		// the finger now placed: 3 for BOB, and 1 for ALICE, whom listenForEnroll stored.
		assertEquals(3, device.enroll(3, 1000));
		assertEquals(3, device.verifyAll(1000));
		assertEquals(100, device.verifyAgainstUserId(3, 1000));
		assertTrue(device.verifyAgainstFingerprint(enrolled, 1000) < 60);
		FingerSensor.place(ALICE);
		assertEquals(1, device.verifyAll(1000));
		assertEquals(100, device.verifyAgainstFingerprint(enrolled, 1000));

		// storeFeature keeps an existing print under ID 10 and returns that ID.
		assertEquals(10, device.storeFeature(10, enrolled));
		int[] status = device.listAllFingersStatus();
		// Status is indexed by ID minus one: IDs 1 and 3 fill slots 0 and 2, ID 2 is empty, and ID
		// 10 fills slot 9.
		assertArrayEquals(new int[] { 1, 0, 1 }, Arrays.copyOf(status, 3));
		assertEquals(1, status[9]);
		device.delFinger(10);
		// Deleting an ID that is already empty gives -6.
		assertEquals(-6, code(() -> device.delFinger(10)));
		device.delAllFingers();
		assertEquals(0, device.listAllFingersStatus()[0]);
		assertEquals(0, device.verifyAll(1000));

		Fingerprint read = device.getFingerprint(1);
		assertEquals(1, read.getFeature()[0]);
		assertNotNull(read.getImage());
		Fingerprint converted = new Fingerprint();
		converted.setFeature(new byte[33]);
		// The converted feature goes into the caller's 33-byte array, and the call returns 33.
		assertEquals(33, device.convertFormat(read, 1, converted, 5));
		assertEquals(5, converted.getFeature()[0]);
		assertEquals(0x2101, device.getId());
	}

	@Test
	public void enrollTimesOut() throws Exception {
		// On ID 1 with no finger placed, a 100 ms enroll listen reports two results, and the
		// second is a timeout carrying -2162798.
		device.open(1);
		device.listenForEnroll(listener, 100);
		awaitResults(2);
		assertTrue(results.get(1) instanceof FingerprintTimeoutOperationResult);
		assertEquals(-2162798, results.get(1).getResultCode());
		// A negative user ID gives -3, and a timeout of -2 gives -7, although waitForFingerprint
		// accepts -1.
		assertEquals(-3, code(() -> device.enroll(-1, 100)));
		assertEquals(-7, code(() -> device.listenForEnroll(listener, -2)));
	}
}

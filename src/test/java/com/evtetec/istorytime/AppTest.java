package com.evtetec.istorytime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the tests that run the app as it starts on a device. Robolectric gives each test a
 * new application, but the app's singletons are static and outlive it, so they are cleared and
 * the application's start is run again on the new one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ZKApplication app;

	@Before
	public void startApp() throws Exception {
		clear("com.evtetec.istorytime.database.Librarian", "_theLibrarian");
		clear("com.evtetec.istorytime.service.UserManager", "_userManager");
		Field managers = Class.forName("com.evtetec.istorytime.service.BookFileManager").getDeclaredField("managers");
		managers.setAccessible(true);
		((java.util.Map<?, ?>) managers.get(null)).clear();
		app = (ZKApplication) RuntimeEnvironment.getApplication();
		app.onCreate();
	}

	/** Runs the main looper until the condition holds: the service and downloads answer on other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits for an alert to show, closes it and gives it. */
	protected static ShadowAlertDialog alert() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(d);
	}

	protected static String alertMessage() throws InterruptedException {
		return alert().getMessage().toString();
	}

	private static void clear(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}

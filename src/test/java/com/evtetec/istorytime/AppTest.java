package com.evtetec.istorytime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.evtetec.istorytime.activity.LibraryActivity;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.CreateUserRequest;
import com.evtetec.istorytime.api.SubscriptionsPageRequest;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.api.response.SubscriptionPageResponse;
import com.evtetec.istorytime.database.Librarian;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.database.model.Subscription;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.service.UserManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the tests that run the app as it starts on a device. Robolectric gives each test a
 * new application, but the app's singletons are static and outlive it, so they are cleared and
 * the application's start is run again on the new one; the billing stand-in answers unpaid again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ZKApplication app;

	@Before
	public void startApp() throws Exception {
		clear("com.evtetec.istorytime.database.Librarian", "_theLibrarian");
		clear("com.evtetec.istorytime.service.UserManager", "_userManager");
		clear("com.evtetec.istorytime.service.EvtetecPurchasingManager", "_theManager");
		Field managers = Class.forName("com.evtetec.istorytime.service.BookFileManager").getDeclaredField("managers");
		managers.setAccessible(true);
		((java.util.Map<?, ?>) managers.get(null)).clear();
		InAppBillingService.reset();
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

	/**
	 * Takes the service down; its port is held so that each connection is dropped at once (another
	 * test run on this machine would otherwise take the port over). Close what it gives, then start
	 * the service again.
	 */
	protected ServerSocket serviceDown() throws IOException {
		server.StoryServer.stop();
		final ServerSocket port = new ServerSocket();
		port.setReuseAddress(true);
		port.bind(new InetSocketAddress("127.0.0.1", URI.create(app.getString(R.string.library_webservice_server_host)).getPort()));
		new Thread(() -> {
			try {
				while (true) {
					port.accept().close();
				}
			} catch (IOException e) {
			}
		}).start();
		return port;
	}

	/** A new account on the service, signed in on the device. */
	protected Parent signIn() throws Exception {
		Parent parent = new Parent();
		parent.setUuid(UUID.randomUUID().toString());
		parent.setName("Pat");
		parent.setEmail(parent.getUuid() + "@example.com");
		new CreateUserRequest(app, parent, "storytime", false).execute();
		UserManager.getUserManager().setLoggedInParent(parent);
		return parent;
	}

	/** The next activity that the app started (after the queued work ran), or null. */
	protected Intent next() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Loads the store's catalogue, as opening the store does. */
	protected static void storeLoaded() throws InterruptedException {
		boolean[] loaded = {false};
		Librarian.getLibrarian().checkStoreLoaded("test", new ApiListener() {
			public void onSuccess(ServerResponse success) {
				loaded[0] = true;
			}

			public void onFailure(ServerResponse failure) {
			}
		});
		waitFor(() -> loaded[0]);
	}

	/** A month's subscription bought while the store answers paid; gives the saved record. */
	protected static Subscription paidSubscription() throws Exception {
		SubscriptionsPageRequest page = new SubscriptionsPageRequest(RuntimeEnvironment.getApplication());
		page.execute();
		Librarian.getLibrarian().saveSubscriptionPage(((SubscriptionPageResponse) page.getResponse()).getPage());
		InAppBillingService.setPaid(true);
		EvtetecPurchasingManager.getManager().launchSubscriptionPurchaseFlow(null, "com.evtetec.sub.month", (result, isSub, sku, receipt, method) -> { });
		return UserManager.getUserManager().getCurrentSubscription();
	}

	/** The shelf, started from the launcher on a device where a parent signed in before (so no welcome covers it). */
	protected static LibraryActivity library() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("neverLoggedIn", false).commit();
		List<Activity> started = StartApp.startFromLauncher();
		return (LibraryActivity) started.get(started.size() - 1);
	}

	/** The shelf's cells, in order. */
	protected static List<View> cells(Activity library) {
		ViewGroup cells = (ViewGroup) ((ViewGroup) library.findViewById(R.id.libraryGridView)).getChildAt(0);
		List<View> list = new ArrayList<>();
		for (int i = 0; i < cells.getChildCount(); i++) {
			list.add(cells.getChildAt(i));
		}
		return list;
	}

	private static void clear(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}

package com.evtetec.istorytime;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	private static void clear(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}

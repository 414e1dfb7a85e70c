/*
 * Tests the two list registries, NgWordRegistry and NgIdRegistry, which are singletons built from
 * the Application context. Each test nulls their static instance fields so getInstance builds a
 * fresh one, which loads what save() last stored. The second test uses the same reset to show the
 * lists survive a restart.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class NgRegistryTest {
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();
	private final Context mContext = RuntimeEnvironment.getApplication();

	/** Drops the singleton, as a new process would. */
	private static void reset(Class<?> registry) throws Exception {
		// Relies on a private static field named exactly "instance" in each registry.
		Field instance = registry.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		reset(NgWordRegistry.class);
		reset(NgIdRegistry.class);
	}

	@Test
	public void wordsExportAndImportWithoutDuplicates() throws Exception {
		NgWordRegistry words = NgWordRegistry.getInstance(mContext);
		words.addData("spam");
		words.addData("\"quoted\" ワード");
		String path = mDir.getRoot() + "/ng.json";
		assertTrue(words.exportFile(path));
		assertTrue(words.checkDuplicateData("spam"));

		words.clearData();
		assertFalse(words.checkDuplicateData("spam"));
		// spam is added before the import, yet only one copy results, so importing skips entries
		// already present.
		words.addData("spam");
		assertTrue(words.importFile(path));
		assertEquals(Arrays.asList("spam", "\"quoted\" ワード"), words.getList());
		// A missing file returns false and leaves both entries in place.
		assertFalse(words.importFile(mDir.getRoot() + "/none.json"));
		assertEquals(2, words.getSize());
	}

	@Test
	public void listsSurviveThroughPreferences() throws Exception {
		NgWordRegistry words = NgWordRegistry.getInstance(mContext);
		words.addData("a");
		words.addData("b");
		words.save();
		NgIdRegistry ids = NgIdRegistry.getInstance(mContext);
		ids.addData("id1");
		ids.addData("id2");
		// The repeat is kept. removeData drops only its first copy, which leaves id2 then id1.
		ids.addData("id1");
		ids.removeData("id1");
		ids.save();

		reset(NgWordRegistry.class);
		reset(NgIdRegistry.class);
		assertEquals(Arrays.asList("a", "b"), NgWordRegistry.getInstance(mContext).getList());
		assertEquals(Arrays.asList("id2", "id1"), NgIdRegistry.getInstance(mContext).getList());
	}
}

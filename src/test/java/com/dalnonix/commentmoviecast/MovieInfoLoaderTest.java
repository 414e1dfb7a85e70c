/*
 * Tests MovieInfoLoader on its own through XmlLoaderTest.load, which returns null on success or
 * the error text. A gzip-encoded info page must be decoded, its entities expanded and the page
 * saved as <id>.hdp in the cache folder. An HTTP error comes back as its status.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MovieInfoLoaderTest {
	@Rule
	public TemporaryFolder mCache = new TemporaryFolder();

	@Test
	public void gzipPageIsDecodedAndSaved() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			sites.gzipPage("http://dalnonix.in/?id=m1&mode=movie", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><movie>"
					+ "<title>Tom &amp; Jerry &#x41;</title><movie_url>//cdn.test/x.mp4</movie_url></movie>");
			MovieInfoLoader loader = new MovieInfoLoader("http://dalnonix.in/m1", mCache.getRoot().getAbsolutePath());
			assertEquals(null, XmlLoaderTest.load(loader));
			assertEquals("Tom & Jerry A", loader.getTitle());
			// The scheme-relative source gains http:, and its entities are expanded like the
			// title's.
			assertEquals("http://cdn.test/x.mp4", loader.getSourceInfo().get(0).movieUrl);
			assertTrue(new File(mCache.getRoot(), "m1.hdp").isFile());
		}
	}

	@Test
	public void serverErrorIsReportedWithItsStatus() throws Exception {
		try (SiteProxy sites = new SiteProxy()) {
			sites.page("http://dalnonix.in/?id=m2&mode=movie", 500, "oops");
			// The 500 body is not parsed, and the error text carries the status code.
			assertEquals("HTTP Status Code: 500", XmlLoaderTest.load(new MovieInfoLoader("http://dalnonix.in/m2", mCache.getRoot().getAbsolutePath())));
		}
	}
}

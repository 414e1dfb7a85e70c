/*
 * Checks the site-specific movie info loaders against hand-written pages. Each test registers a
 * page body for the site URL on a SiteProxy, runs the loader through XmlLoaderTest.load and
 * asserts the fields it parsed. The proxy is the JVM's HTTP proxy while open, so loaders fetch
 * real-looking URLs locally, and any unregistered URL answers 404 and fails the load. Every loader
 * gets a temporary cache folder, and most tests check that a file named after the movie id plus
 * ".hdp" was written there. sources() flattens the parsed source list into "memo url" lines, so
 * one string comparison covers labels, order and URLs.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnonix.commentmoviecast.MovieInfoLoaderInterface.SourceInfo;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SiteLoaderTest {
	@Rule
	public TemporaryFolder mCache = new TemporaryFolder();

	private String cache() {
		return mCache.getRoot().getAbsolutePath();
	}

	/** Serves body at url and loads it with loader, without error. */
	private static <T extends MovieInfoLoaderInterface> T load(String url, String body, T loader) throws Exception {
		// Try-with-resources closes the proxy, clearing the proxy properties, even when the load
		// fails.
		try (SiteProxy sites = new SiteProxy()) {
			sites.page(url, 200, body);
			// A null result means onFinished fired rather than onOccurredError.
			assertEquals(null, XmlLoaderTest.load(loader));
			return loader;
		}
	}

	/** The sources, one "memo url" line each. */
	private static String sources(MovieInfoLoaderInterface loader) {
		StringBuilder lines = new StringBuilder();
		for (SourceInfo source : loader.getSourceInfo()) {
			// A null memo prints as "null", which the anitube test relies on.
			lines.append(source.memo).append(' ').append(source.movieUrl).append('\n');
		}
		return lines.toString();
	}

	@Test
	public void nosubPage() throws Exception {
		String url = "http://www.nosub.tv/watch/123.html";
		// The canonical link gives the id 123. The three addVideo calls cover a direct file with
		// its own label, a youtube id turned into a watch URL with a position label, and an
		// unknown type.
		MovieInfoLoader_nosub loader = load(url, "<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/123.html\" />\n"
				+ "<h1 class=\"title\">Show &amp; Tell</h1>\n<div class=\"time\">2015/01/02</div>\n"
				+ "addVideo(\"type=video&file=http://v.test/a.mp4&cid=7\",\"HD\");\n"
				+ "addVideo(\"type=youtube&vid=yt1&cid=8\");\n"
				+ "addVideo(\"type=other&vid=o&cid=9\");\n"
				+ "<a title=\"Posts by Alice\">Alice</a>\n"
				+ "<div class=\"content_single\"><p>line1<br />line2 <a href=\"x\">link</a></p></div>\n"
				+ "<div class=\"view\">120</div><div class=\"reply\">5</div>", new MovieInfoLoader_nosub(url, cache()));
		assertEquals("123", loader.getMovieId());
		// The &amp; entity in the heading is decoded in the title.
		assertEquals("Show & Tell", loader.getTitle());
		assertEquals("2015/01/02", loader.getAddDate());
		assertEquals("HD http://v.test/a.mp4\nソース2 http://www.youtube.com/watch?v=yt1\nソース3 not supported url\n", sources(loader));
		assertEquals("Alice", loader.getAuthor());
		// The <br /> becomes "\r\n", and the link tag is stripped while its text stays.
		assertEquals("line1\r\nline2 link", loader.getAuthorComment());
		assertEquals("120", loader.getViewCnt());
		assertEquals("5", loader.getCommentCnt());
		assertFalse(loader.isDelete());
		assertTrue(new File(mCache.getRoot(), "123.hdp").isFile());

		String gone = "http://www.nosub.tv/watch/404.html";
		// A page with the error404 block marks the movie deleted and yields no sources.
		MovieInfoLoader_nosub deleted = load(gone, "<div class=\"error404\">Not found</div>", new MovieInfoLoader_nosub(gone, cache()));
		assertTrue(deleted.isDelete());
		assertEquals(0, deleted.getSourceInfoSize());
	}

	@Test
	public void saymovePage() throws Exception {
		String url = "http://say-move.org/comeplay.php?comeid=456&p=1";
		// The id 456 comes from og:url, not from the request URL with its extra p=1.
		MovieInfoLoader_saymove loader = load(url, "<meta property=\"og:url\" content=\"http://say-move.org/comeplay.php?comeid=456\">\n<h2>Say Title</h2>\n"
				+ "<b>登録:</b>2015/03/04 12:34<br>\n<input readonly=\"readonly\" value=\"//v.test/def.mp4\">\n"
				+ "<param value=\"add_memo0=%E9%AB%98&amp;add_movie_width0=1280&amp;add_movie_height0=720&amp;"
				+ "add_flvlink0=http://v.test/hd.mp4&amp;add_memo1=%E4%BD%8E&amp;add_flvlink1=//v.test/lo.mp4&amp;add_memo2=x\">\n"
				+ "<p id=\"setumei_txt\">see comeid=789, comeid=78, comeid=789 and http://say-move.org/comeplay.php?comeid=7<br>bye</p>\n<b>再生:</b>1,234　<b>コメント:</b>56</b>",
				new MovieInfoLoader_saymove(url, cache()));
		assertEquals("456", loader.getMovieId());
		assertEquals("Say Title", loader.getTitle());
		assertEquals("2015/03/04 12:34", loader.getAddDate());
		// The readonly input gives the default source, its protocol-relative "//" URL made
		// absolute with http:. The param's add_memoN/add_flvlinkN pairs follow; add_memo2 has no
		// link, so only three sources result.
		assertEquals("デフォルト http://v.test/def.mp4\n高 http://v.test/hd.mp4\n低 http://v.test/lo.mp4\n", sources(loader));
		// The detail joins add_movie_width0 and add_movie_height0 with × and adds the memo in
		// brackets.
		assertEquals("1280×720 (高)", loader.getSourceInfo().get(1).getDetail());
		// Each bare comeid=N reference becomes a full comeplay URL padded with spaces, while the
		// reference already inside a URL stays as written; <br> becomes "\r\n".
		assertEquals("see  http://say-move.org/comeplay.php?comeid=789 ,  http://say-move.org/comeplay.php?comeid=78 ,  http://say-move.org/comeplay.php?comeid=789  and http://say-move.org/comeplay.php?comeid=7\r\nbye",
				loader.getAuthorComment());
		// The view count keeps its thousands comma as the page shows it.
		assertEquals("1,234", loader.getViewCnt());
		assertEquals("56", loader.getCommentCnt());
		assertTrue(new File(mCache.getRoot(), "456.hdp").isFile());
	}

	@Test
	public void momoiroPage() throws Exception {
		String url = "http://momovideo.net/mediaview/playback/abc12?from=top";
		MovieInfoLoader_momoiro loader = load(url, "<h2>Momo Title</h2>\n"
				+ "<b>動画リンクID：</b><span style=\"color:green;font-weight:bold;\">abc12</span>\n"
				+ "<b>登録日時：</b>2015-05-06 07:08\n"
				+ "<select><option value=\"1\">%E4%BD%8E</option><option value=\"2\" selected=\"selected\">HD</option>"
				+ "<option value=\"3\"></option></select>\n"
				+ "mediaSrc:       'dQw4w9WgXcQ',\n"
				+ "<a target=\"_blank\"><span style=\"color:green;font-weight:bold;\">Bob</span></a>\n"
				+ "<div><b></b>hello</div>\n<b>総閲覧数：</b>321(today 4)\n<b>コメント数：</b>9\n",
				new MovieInfoLoader_momoiro(url, cache()));
		assertEquals("abc12", loader.getMovieId());
		assertEquals("Momo Title", loader.getTitle());
		assertEquals("2015-05-06 07:08", loader.getAddDate());
		// Each option becomes a source in page order. Only the selected one gets the mediaSrc
		// video as a watch URL, the others get an empty URL, and the option with empty text gets a
		// position label.
		assertEquals("低 \nHD http://www.youtube.com/watch?v=dQw4w9WgXcQ\nソース3 \n", sources(loader));
		assertEquals("Bob", loader.getAuthor());
		assertEquals("hello", loader.getAuthorComment());
		// Only the number before "(today 4)" is kept.
		assertEquals("321", loader.getViewCnt());
		assertEquals("9", loader.getCommentCnt());
		assertTrue(new File(mCache.getRoot(), "abc12.hdp").isFile());
	}

	@Test
	public void anitubePage() throws Exception {
		String url = "http://www.anitube.se/video/789/some-name";
		MovieInfoLoader_anitube loader = load(url, "<link rel=\"canonical\" href=\"http://www.anitube.se/video/789/some-name\" />\n"
				+ "<h1 class=\"mainBoxHeader\">Ani Title</h1>\n"
				+ "Adicionado: <span class=\"textGlow\">10/11/2014</span>\nDuraçao: <span class=\"textGlow\">23:40</span>\n"
				+ "Visualizaçoes: <span class=\"textGlow\">4567</span>\n"
				+ "<script src='http://www.anitube.se/player/config.php?key=k123'></script>\n"
				+ "<a>Enviar Mensagem para Carol</a>", new MovieInfoLoader_anitube(url, cache()));
		assertEquals("789", loader.getMovieId());
		assertEquals("Ani Title", loader.getTitle());
		assertEquals("10/11/2014", loader.getAddDate());
		assertEquals("23:40", loader.getMovieTime());
		// The player config script path is rewritten to nuevo/config.php with the same key, and
		// this source has no memo.
		assertEquals("null http://www.anitube.se/nuevo/config.php?key=k123\n", sources(loader));
		// The author keeps the leading space left once the text before the name is removed.
		assertEquals(" Carol", loader.getAuthor());
		assertEquals("4567", loader.getViewCnt());
		assertTrue(new File(mCache.getRoot(), "789.hdp").isFile());
	}

	@Test
	public void movieInfoXmlFields() throws Exception {
		// The page is registered under the id query URL while the loader is built with the short
		// path URL, so a passing load means the loader requests that query URL.
		MovieInfoLoader loader = load("http://dalnonix.in/?id=x1&mode=movie", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><movie>"
				+ "<title>Show</title><number>3</number><sub_title>Part: 1</sub_title>"
				+ "<movie_url>http://cdn.test/x1.mp4</movie_url><movie_width>640</movie_width><movie_height>360</movie_height>"
				+ "<movie_time>3725</movie_time><movie_bitrate>524288</movie_bitrate><audio_bitrate>131072</audio_bitrate>"
				+ "<add_source><memo>HD</memo><movie_url>external://cdn.test/hd.mp4</movie_url><movie_width>1280</movie_width>"
				+ "<movie_height>720</movie_height></add_source>"
				+ "<total_view_cnt>10</total_view_cnt><today_view_cnt>1</today_view_cnt>"
				+ "<isdelete>1</isdelete><delete_reson>gone</delete_reson></movie>",
				new MovieInfoLoader("http://dalnonix.in/x1", cache()));
		// Title, number and sub_title are joined with spaces, and the ASCII colon becomes a
		// full-width one.
		assertEquals("Show 3 Part： 1", loader.getTitle());
		// movie_time is in seconds: 3725 is 62 minutes and 5 seconds, shown as 62:05 with minutes
		// not folded into hours.
		assertEquals("62:05", loader.getMovieTime());
		// Bitrates are bits per second divided by 1024: 524288 gives 512 and 131072 gives 128.
		assertEquals("512kbps", loader.getMovieBitrate());
		assertEquals("128kbps", loader.getAudioBitrate());
		assertEquals("デフォルト http://cdn.test/x1.mp4\nHD http://cdn.test/hd.mp4\n", sources(loader));
		assertEquals("640×360 (デフォルト)", loader.getSourceInfo().get(0).getDetail());
		assertEquals("1280×720 (HD)", loader.getSourceInfo().get(1).getDetail());
		// Weekly and monthly counts that the XML lacks show as 0.
		assertEquals("全期間:10\r\n本日　:1\r\n今週　:0\r\n今月　:0", loader.getViewCnt());
		assertTrue(loader.isDelete());
		assertEquals("gone", loader.getDeleteReason());
	}
}

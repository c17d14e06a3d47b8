/*
 * Feeds XML bodies held in memory to FactoryReadXML.readXML and ReadXML.readCateXML_mvc and checks
 * the structure and codes they return. JiaMi.jiemi is run on a plain body and on an encoded one,
 * and both must come out as the same parseable home page.
 */
package com.obderix.factory.parseXML;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.XMLClass.ViewList;
import com.obderix.hitv.comclass.JiaMi;
import com.obderix.hitv.comclass.XMLClass.CateXMLItem;
import com.obderix.hitv.parseXML.ReadXML;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that every page rests on: the page parser, the list parser and JiaMi's format. */
@RunWith(RobolectricTestRunner.class)
public class PageParsingTest {
	/**
	 * A home page with one metro_flexible list of two tiles, one linking to a site path and one to
	 * a content URI; both must become tiles.
	 */
	static final String HOME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><HiTV onReturn=\"\" ver=\"1\">"
			+ "<View type=\"content\" bg=\"\" logo=\"\"><ChildView type=\"metro_flexible\"><list layout=\"\">"
			+ "<item id=\"1\"><title>Popular</title><pic>/img/p.png</pic><onSelect>/popular.xml</onSelect></item>"
			+ "<item id=\"2\"><title>Records</title><pic></pic><onSelect>content://com.obderix.hitv.databases.PlayRecProvider/rec</onSelect></item>"
			+ "</list></ChildView></View></HiTV>";
	/**
	 * A detail with one rate; SERIES holds one list with one episode and one HD address.
	 */
	static final String DETAIL = "<ChildView type=\"detail\"><title>B</title><total>1</total>"
			+ "<rates><item>HD</item></rates></ChildView>";
	static final String SERIES = "<ChildView type=\"series\"><list title=\"HD\" type=\"hd\" ua=\"default\">"
			+ "<item><title>1</title><onPlay><url rate=\"HD\" local=\"\">/hls/b/1/hd.m3u8</url></onPlay></item>"
			+ "</list></ChildView>";

	static InputStream in(String s) {
		// UTF-8 bytes, matching the encoding the XML declares.
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	static String info(String children) {
		// Wraps child views in an info page so that their order can be varied.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><HiTV><View type=\"info\">" + children + "</View></HiTV>";
	}

	@Test
	public void homePageGivesItsTiles() throws Exception {
		ContentView page = (ContentView) FactoryReadXML.readXML(in(HOME), "http://localhost/");
		assertEquals("content", page.name);
		// err -1 is what the test expects of a page read without trouble; the metro_flexible child
		// gets viewtype 9101.
		assertEquals(-1, page.err);
		assertEquals(9101, page.views.get(0).viewtype);
		ViewList tiles = (ViewList) page.views.get(0).object;
		assertEquals(2, tiles.views.size());
		assertEquals("/popular.xml", tiles.views.get(0).onSelect);
	}

	@Test
	public void infoPageNeedsItsDetailBeforeTheSeries() throws Exception {
		ContentView page = (ContentView) FactoryReadXML.readXML(in(info(DETAIL + SERIES)), "http://localhost/i");
		assertEquals("info", page.name);
		// The series view is the second child, after the detail, and its first tag holds the one
		// episode.
		assertEquals(9107, page.views.get(1).viewtype);
		MovieSeries series = (MovieSeries) page.views.get(1).object;
		assertEquals(1, series.TAG.get(0).vitem_list.size());

		// The same children with the series first give error 10002 instead.
		ContentView broken = (ContentView) FactoryReadXML.readXML(in(info(SERIES + DETAIL)), "http://localhost/i");
		assertEquals(10002, broken.err);
	}

	@Test
	public void listParserCodes() throws Exception {
		new File("/var/curr_data/xml").mkdirs(); // as HiTVMainActivity makes it; an empty list is saved there
		String list = "<list><item><title>A</title><pic>/a.png</pic><onSelect>/info/a.xml</onSelect></item>"
				+ "<item><title>no link</title></item></list>";
		CateXMLItem ok = new CateXMLItem();
		// The item without an onSelect is left out, so two items give one film and code 0. An
		// empty list gives 505 and a body without a status gives 510.
		assertEquals(0, ReadXML.readCateXML_mvc(in("<result><status>OK</status>" + list + "</result>"), ok, "http://localhost/l"));
		assertEquals(1, ok.movielist.size());
		assertEquals(505, ReadXML.readCateXML_mvc(in("<result><status>OK</status><list></list></result>"),
				new CateXMLItem(), "http://localhost/l"));
		assertEquals(510, ReadXML.readCateXML_mvc(in("<result>" + list + "</result>"), new CateXMLItem(), "http://localhost/l"));
	}

	@Test
	public void jiaMiPassesPlainBodiesAndDecodesEncodedOnes() throws Exception {
		byte[] plain = HOME.getBytes(StandardCharsets.UTF_8);
		// The encoded body is a 16-byte header followed by the XOR-coded text, with the text
		// length in header bytes 14 and 15, high byte first. Example: a 300-byte text writes 1 and
		// 44.
		byte[] coded = new byte[16 + plain.length];
		for (int i = 0; i < 12; i++)
			coded[i] = (byte) i;
		coded[14] = (byte) (plain.length >> 8);
		coded[15] = (byte) plain.length;
		for (int i = 0; i < plain.length; i++)
			coded[16 + i] = (byte) (plain[i] ^ 0x6c);
		// Both forms must come back as exactly the plain bytes and parse to the two-tile home
		// page.
		for (byte[] body : new byte[][] { plain, coded }) {
			assertArrayEquals(plain, JiaMi.jiemi(new ByteArrayInputStream(body), 10240).readAllBytes());
			ContentView page = (ContentView) FactoryReadXML.readXML(JiaMi.jiemi(new ByteArrayInputStream(body), 10240), "http://localhost/");
			assertEquals("content", page.name);
			assertEquals(2, ((ViewList) page.views.get(0).object).views.size());
		}
		// A five-byte input gives null rather than a stream.
		assertTrue(JiaMi.jiemi(in("short"), 10240) == null);
	}
}

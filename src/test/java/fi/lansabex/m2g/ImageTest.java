/*
 * Checks the ways of making an image: from a stream, from an HTTP URL with a resource handler, as
 * an empty image, and from generated markup. It also checks the viewport setters and the input
 * that is refused. The URL test serves one SVG from a local HttpServer. Its handler records each
 * uri it is asked for and answers through requestCompleted with two bytes.
 */
package fi.lansabex.m2g;

import static fi.lansabex.m2g.TestMIDlet.load;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.m2g.*;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.svg.SVGElement;

class ImageTest {
	@Test
	void loadsFromStream() throws Exception {
		SVGImage img = load("width='40' height='30'", "<rect id='r' x='1' y='2' width='10' height='5'/>");
		Document d = img.getDocument();
		assertEquals("svg", d.getDocumentElement().getLocalName());
		assertEquals(10f, ((SVGElement) d.getElementById("r")).getFloatTrait("width"));
		// With no setter called, the viewport takes the root's width and height attributes.
		assertEquals(40, img.getViewportWidth());
		assertEquals(30, img.getViewportHeight());
	}

	@Test
	void loadsFromUrlAndAsksHandlerForResources() throws Exception {
		TestMIDlet.start();
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		byte[] svg = ("<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'>"
			+ "<image id='i' width='5' height='5' xlink:href='pic.png'/></svg>").getBytes();
		server.createContext("/a.svg", x -> {
			x.sendResponseHeaders(200, svg.length);
			x.getResponseBody().write(svg);
			x.close();
		});
		server.start();
		List<String> asked = new ArrayList<>();
		try {
			// The handler answers synchronously, calling requestCompleted from inside
			// requestResource.
			ExternalResourceHandler erh = (image, uri) -> {
				asked.add(uri);
				try {
					image.requestCompleted(uri, new ByteArrayInputStream(new byte[] { 1, 2 }));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			};
			SVGImage img = (SVGImage) ScalableImage.createImage(
				"http://localhost:" + server.getAddress().getPort() + "/a.svg", erh);
			assertEquals("image", img.getDocument().getElementById("i").getLocalName());
			// The handler is asked exactly once, with the href as written in the markup.
			assertEquals(List.of("pic.png"), asked);
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server running.
			server.stop(0);
		}
	}

	@Test
	void emptyImageHasAnSvgRoot() {
		SVGImage img = SVGImage.createEmptyImage(null);
		SVGElement root = (SVGElement) img.getDocument().getDocumentElement();
		assertEquals("svg", root.getLocalName());
		// An empty image holds only the svg root, with no children.
		assertNull(root.getFirstElementChild());
	}

	@Test
	void viewportSizeIsSetAndRead() throws Exception {
		SVGImage img = load("width='40' height='30'", "");
		img.setViewportWidth(80);
		img.setViewportHeight(60);
		assertEquals(80, img.getViewportWidth());
		assertEquals(60, img.getViewportHeight());
		assertThrows(IllegalArgumentException.class, () -> img.setViewportWidth(-1));
	}

	@Test
	void badInputIsRefused() {
		assertThrows(IOException.class, () -> ScalableImage.createImage(
			new ByteArrayInputStream("<svg><rect></svg>".getBytes()), null));
		assertThrows(NullPointerException.class, () -> ScalableImage.createImage((java.io.InputStream) null, null));
		assertThrows(NullPointerException.class, () -> ScalableImage.createImage((String) null, null));
	}

	@Test
	void generatedSvgLoadsBack() throws Exception {
		byte[] svg = Library.generateRandomSVG(5, 0, true, false);
		// The same arguments produce the same bytes.
		assertArrayEquals(svg, Library.generateRandomSVG(5, 0, true, false));
		SVGImage img = (SVGImage) ScalableImage.createImage(new ByteArrayInputStream(svg), null);
		// The five generated elements carry the ids e0 to e4.
		for (int i = 0; i < 5; i++)
			assertNotNull(img.getDocument().getElementById("e" + i));
	}
}

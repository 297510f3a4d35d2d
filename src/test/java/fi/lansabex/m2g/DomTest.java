/*
 * Checks tree navigation and editing on documents built by TestMIDlet.load, then the DOMException
 * code that each bad edit raises. The first test walks g and its children, inserts a new ellipse,
 * moves a to the root and removes the ellipse, checking parents, siblings and id lookup after each
 * step. The second collects error codes through the code helper, which fails unless the call
 * throws a DOMException.
 */
package fi.lansabex.m2g;

import static fi.lansabex.m2g.TestMIDlet.load;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.svg.*;

class DomTest {
	static final String SVG = "http://www.w3.org/2000/svg";

	private static short code(Runnable r) {
		// Returns the exception's code so each assertion compares it against the expected
		// constant.
		return assertThrows(DOMException.class, r::run).code;
	}

	@Test
	void walksAndEditsTheTree() throws Exception {
		Document d = load("", "<g id='g'><rect id='a'/><circle id='b'/></g>").getDocument();
		SVGSVGElement root = (SVGSVGElement) d.getDocumentElement();
		SVGElement g = (SVGElement) root.getFirstElementChild();
		assertEquals("g", g.getId());
		assertEquals(SVG, g.getNamespaceURI());
		SVGElement a = (SVGElement) g.getFirstElementChild();
		assertEquals("b", ((SVGElement) a.getNextElementSibling()).getId());
		assertSame(g, a.getParentNode());

		SVGElement e = (SVGElement) d.createElementNS(SVG, "ellipse");
		e.setId("e");
		g.insertBefore(e, a);
		assertSame(e, d.getElementById("e"));
		assertSame(a, e.getNextElementSibling());
		root.appendChild(a);
		assertSame(root, a.getParentNode());
		// After the move, root holds g and then a, so a is the sibling after root's first child.
		assertSame(a, ((SVGElement) root.getFirstElementChild()).getNextElementSibling());
		g.removeChild(e);
		assertNull(e.getParentNode());
		// A removed element is no longer found by id.
		assertNull(d.getElementById("e"));
	}

	@Test
	void badEditsRaiseDomExceptions() throws Exception {
		Document d = load("", "<g id='g'><rect id='a'/></g>").getDocument();
		SVGElement g = (SVGElement) d.getElementById("g"), a = (SVGElement) d.getElementById("a");
		SVGElement other = (SVGElement) load("", "<rect id='o'/>").getDocument().getElementById("o");
		// Appending g under its own child would make a cycle.
		assertEquals(DOMException.HIERARCHY_REQUEST_ERR, code(() -> a.appendChild(g)));
		assertEquals(DOMException.WRONG_DOCUMENT_ERR, code(() -> g.appendChild(other)));
		assertEquals(DOMException.NOT_FOUND_ERR, code(() -> g.removeChild(d.getDocumentElement())));
		// The reference node g is not a child of g, so insertion fails with NOT_FOUND_ERR.
		assertEquals(DOMException.NOT_FOUND_ERR, code(() -> g.insertBefore(d.createElementNS(SVG, "rect"), g)));
		assertEquals(DOMException.NOT_SUPPORTED_ERR, code(() -> d.createElementNS("urn:x", "rect")));
		assertEquals(DOMException.NOT_SUPPORTED_ERR, code(() -> d.createElementNS(SVG, "blink")));
		assertEquals(DOMException.INVALID_ACCESS_ERR, code(() -> g.setId("a")));
		assertThrows(NullPointerException.class, () -> g.appendChild(null));
	}
}

/*
 * Reads and writes each trait type on a loaded rect, path and root, then checks the errors raised
 * by wrong trait names, wrong types and refused values. Matrix, rect and path values are changed
 * on the returned objects and then written back through the matching setter.
 */
package fi.lansabex.m2g;

import static fi.lansabex.m2g.TestMIDlet.load;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import javax.microedition.m2g.SVGImage;
import org.w3c.dom.svg.*;

class TraitTest {
	@Test
	void traitsAreReadAndWritten() throws Exception {
		SVGImage img = load("viewBox='0 0 50 40'",
			"<rect id='r' x='3' width='4' fill='rgb(1,2,3)' transform='translate(5,6)'/><path id='p' d='M1 2L3 4Z'/>");
		SVGSVGElement root = (SVGSVGElement) img.getDocument().getDocumentElement();
		SVGElement r = (SVGElement) img.getDocument().getElementById("r");
		SVGElement p = (SVGElement) img.getDocument().getElementById("p");

		r.setTrait("stroke", "blue");
		assertEquals("blue", r.getTrait("stroke"));
		// A null namespace addresses the same plain traits as the unqualified getters and setters.
		r.setTraitNS(null, "visibility", "hidden");
		assertEquals("hidden", r.getTraitNS(null, "visibility"));
		r.setTraitNS("http://www.w3.org/1999/xlink", "href", "#p");
		assertEquals("#p", r.getTraitNS("http://www.w3.org/1999/xlink", "href"));
		r.setFloatTrait("x", 7.5f);
		assertEquals(7.5f, r.getFloatTrait("x"));

		SVGMatrix m = r.getMatrixTrait("transform");
		// Component 4 is e, the x offset of translate(5,6).
		assertEquals(5f, m.getComponent(4));
		// mScale changes m in place and returns it, so the scaled matrix is what gets written
		// back; a becomes 1*2=2.
		r.setMatrixTrait("transform", m.mScale(2));
		assertEquals(2f, r.getMatrixTrait("transform").getComponent(0));

		SVGRect vb = root.getRectTrait("viewBox");
		assertEquals(50f, vb.getWidth());
		// The new height is stored only by the setRectTrait call that follows.
		vb.setHeight(20);
		root.setRectTrait("viewBox", vb);
		assertEquals(20f, root.getRectTrait("viewBox").getHeight());

		SVGPath d = p.getPathTrait("d");
		// M, L and Z make three segments; one more lineTo makes four.
		assertEquals(3, d.getNumberOfSegments());
		d.lineTo(9, 9);
		p.setPathTrait("d", d);
		assertEquals(4, p.getPathTrait("d").getNumberOfSegments());

		SVGRGBColor c = r.getRGBColorTrait("fill");
		// rgb(1,2,3) reads back as its three separate components.
		assertArrayEquals(new int[] { 1, 2, 3 }, new int[] { c.getRed(), c.getGreen(), c.getBlue() });
		r.setRGBColorTrait("fill", root.createSVGRGBColor(255, 0, 16));
		assertEquals(16, r.getRGBColorTrait("fill").getBlue());
	}

	@Test
	void wrongTraitsAndValuesAreRefused() throws Exception {
		SVGImage img = load("", "<rect id='r'/>");
		SVGSVGElement root = (SVGSVGElement) img.getDocument().getDocumentElement();
		SVGElement r = (SVGElement) img.getDocument().getElementById("r");
		assertEquals(DOMException.NOT_SUPPORTED_ERR,
			assertThrows(DOMException.class, () -> r.getTrait("nonsense")).code);
		assertEquals(DOMException.TYPE_MISMATCH_ERR,
			assertThrows(DOMException.class, () -> r.getFloatTrait("fill")).code);
		assertEquals(DOMException.TYPE_MISMATCH_ERR,
			assertThrows(DOMException.class, () -> r.getMatrixTrait("fill")).code);
		assertEquals(SVGException.SVG_INVALID_VALUE_ERR,
			assertThrows(SVGException.class, () -> r.setFloatTrait("width", -1)).code);
		SVGRect bad = root.createSVGRect();
		bad.setWidth(-5);
		assertEquals(SVGException.SVG_INVALID_VALUE_ERR,
			assertThrows(SVGException.class, () -> root.setRectTrait("viewBox", bad)).code);
		SVGPath noMove = root.createSVGPath();
		noMove.lineTo(1, 1);
		// A path must start with a move, so one that begins with lineTo is refused.
		assertThrows(SVGException.class, () -> r.setPathTrait("d", noMove));
		assertThrows(NullPointerException.class, () -> r.setTrait(null, "x"));
	}
}

/*
 * Checks matrix arithmetic, path segments, bounding boxes and the root's zoom, rotation, pan and
 * time against hand-worked numbers. The components helper reads the six matrix values in the order
 * a, b, c, d, e, f. The root helper builds a fresh 100 by 100 document for tests that need only
 * the factories.
 */
package fi.lansabex.m2g;

import static fi.lansabex.m2g.TestMIDlet.load;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import javax.microedition.m2g.SVGImage;
import org.w3c.dom.svg.*;

class GeometryTest {
	private static SVGSVGElement root() throws Exception {
		return (SVGSVGElement) load("width='100' height='100'", "").getDocument().getDocumentElement();
	}

	private static float[] components(SVGMatrix m) {
		float[] c = new float[6];
		for (int i = 0; i < 6; i++)
			c[i] = m.getComponent(i);
		return c;
	}

	@Test
	void matrixArithmetic() throws Exception {
		SVGSVGElement root = root();
		SVGMatrix m = root.createSVGMatrixComponents(2, 0, 0, 4, 10, 20);
		// Post-multiplying by translate(3,5) adds a*3 to e and d*5 to f: 10+2*3=16 and 20+4*5=40.
		m.mMultiply(root.createSVGMatrixComponents(1, 0, 0, 1, 3, 5));
		assertArrayEquals(new float[] { 2, 0, 0, 4, 16, 40 }, components(m));
		// The inverse of scale (2,4) with offset (16,40) is 1/2 and 1/4, with e = -16/2 = -8 and f
		// = -40/4 = -10.
		assertArrayEquals(new float[] { 0.5f, 0, 0, 0.25f, -8, -10 }, components(m.inverse()), 1e-6f);
		// translate(1,1) moves e and f to 16+2=18 and 40+4=44; scale(2) then doubles a and d to 4
		// and 8.
		m.mTranslate(1, 1).mScale(2);
		assertArrayEquals(new float[] { 4, 0, 0, 8, 18, 44 }, components(m));
		// Rotating by 90 degrees turns a=4, d=8 into a=0, b=8, c=-4, d=0, while e and f stay the
		// same.
		m.mRotate(90);
		assertArrayEquals(new float[] { 0, 8, -4, 0, 18, 44 }, components(m), 1e-5f);
	}

	@Test
	void matrixErrors() throws Exception {
		SVGSVGElement root = root();
		// The determinant 1*4-2*2 is 0, so no inverse exists.
		SVGMatrix singular = root.createSVGMatrixComponents(1, 2, 2, 4, 0, 0);
		assertEquals(SVGException.SVG_MATRIX_NOT_INVERTABLE,
			assertThrows(SVGException.class, singular::inverse).code);
		// Valid component indices run from 0 to 5.
		assertEquals(DOMException.INDEX_SIZE_ERR,
			assertThrows(DOMException.class, () -> singular.getComponent(6)).code);
		assertThrows(NullPointerException.class, () -> singular.mMultiply(null));
	}

	@Test
	void pathSegments() throws Exception {
		SVGPath p = root().createSVGPath();
		p.moveTo(1, 2);
		p.quadTo(3, 4, 5, 6);
		p.curveTo(7, 8, 9, 10, 11, 12);
		p.close();
		// moveTo, quadTo, curveTo and close give four segments, numbered 0 to 3.
		assertEquals(4, p.getNumberOfSegments());
		assertEquals(SVGPath.CURVE_TO, p.getSegment(2));
		// Parameter 4 of the curveTo is its end x, 11; parameter 2 of the quadTo is its end x, 5.
		assertEquals(11f, p.getSegmentParam(2, 4));
		assertEquals(5f, p.getSegmentParam(1, 2));
		assertEquals(DOMException.INDEX_SIZE_ERR, assertThrows(DOMException.class, () -> p.getSegment(4)).code);
		// moveTo has only two parameters and close has none, so index 2 and index 0 are out of
		// range.
		assertEquals(DOMException.INDEX_SIZE_ERR, assertThrows(DOMException.class, () -> p.getSegmentParam(0, 2)).code);
		assertEquals(DOMException.INDEX_SIZE_ERR, assertThrows(DOMException.class, () -> p.getSegmentParam(3, 0)).code);
	}

	@Test
	void locatableBoxAndScreenTransform() throws Exception {
		SVGImage img = load("width='100' height='100' viewBox='0 0 50 50'",
			"<g transform='translate(10,0)'><rect id='r' x='1' y='2' width='3' height='4' transform='scale(2)'/></g>");
		SVGLocatableElement r = (SVGLocatableElement) img.getDocument().getElementById("r");
		SVGRect b = r.getBBox();
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, new float[] { b.getX(), b.getY(), b.getWidth(), b.getHeight() });
		// The viewBox of 50 shown in 100 scales by 2. With the group's translate(10,0) and the
		// rect's scale(2), the total is scale 4 and e = 10*2 = 20.
		assertArrayEquals(new float[] { 4, 0, 0, 4, 20, 0 }, components(r.getScreenCTM()));
		SVGRect s = r.getScreenBBox();
		// The box (1,2,3,4) under scale 4 and offset 20 maps to x 4+20=24, y 8, width 12 and
		// height 16.
		assertArrayEquals(new float[] { 24, 8, 12, 16 }, new float[] { s.getX(), s.getY(), s.getWidth(), s.getHeight() });
	}

	@Test
	void rootViewAndTime() throws Exception {
		SVGSVGElement root = root();
		root.setCurrentScale(2);
		root.setCurrentRotate(90);
		root.getCurrentTranslate().setX(5);
		root.setCurrentTime(1.5f);
		assertEquals(2f, root.getCurrentScale());
		assertEquals(90f, root.getCurrentRotate());
		assertEquals(5f, root.getCurrentTranslate().getX());
		assertEquals(1.5f, root.getCurrentTime());
		// Scale 2 rotated by 90 degrees gives a=0, b=2, c=-2, d=0, and the pan of 5 becomes e.
		assertArrayEquals(new float[] { 0, 2, -2, 0, 5, 0 }, components(root.getScreenCTM()), 1e-5f);
		assertEquals(DOMException.INVALID_ACCESS_ERR,
			assertThrows(DOMException.class, () -> root.setCurrentScale(0)).code);
		assertEquals(SVGException.SVG_INVALID_VALUE_ERR,
			assertThrows(SVGException.class, () -> root.createSVGRGBColor(0, 256, 0)).code);
	}
}

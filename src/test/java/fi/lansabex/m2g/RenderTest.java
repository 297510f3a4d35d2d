/*
 * Renders images into LCDUI Images through ScalableGraphics and checks chosen pixels by colour.
 * The render helper binds a new w by h target, draws at the origin, releases it and returns the
 * pixels row by row, so pixel (x,y) sits at index y*w+x. Other tests cover a half-transparent
 * background, the mapping of user rectangles to native ones on a surface, and the rules on
 * binding.
 */
package fi.lansabex.m2g;

import static org.junit.jupiter.api.Assertions.*;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.surface.Rectangle;
import fi.lansabex.commons.surface.Surface;
import javax.microedition.lcdui.Image;
import javax.microedition.m2g.*;
import org.junit.jupiter.api.Test;

class RenderTest {
	private static int[] render(ScalableImage img, int w, int h) {
		Image target = Image.createImage(w, h);
		ScalableGraphics sg = ScalableGraphics.createInstance();
		sg.bindTarget(target.getGraphics());
		sg.render(0, 0, img);
		sg.releaseTarget();
		int[] px = new int[w * h];
		target.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	@Test
	void rendersShapesIntoImageGraphics() throws Exception {
		TestMIDlet.start();
		SVGImage img = TestMIDlet.load("width='40' height='30'",
			"<rect x='10' y='5' width='10' height='5' fill='#ff0000'/><circle cx='30' cy='20' r='4' fill='blue'/>");
		int[] px = render(img, 40, 30);
		// (15,7) lies inside the rect spanning x 10 to 20 and y 5 to 10, and (30,20) is the
		// circle's centre; the alpha byte is masked off.
		assertEquals(0xff0000, px[7 * 40 + 15] & 0xffffff);
		assertEquals(0x0000ff, px[20 * 40 + 30] & 0xffffff);
		// (2,2) lies outside both shapes.
		assertNotEquals(0xff0000, px[2 * 40 + 2] & 0xffffff);
	}

	@Test
	void viewBoxScalesToTheViewport() throws Exception {
		TestMIDlet.start();
		SVGImage img = TestMIDlet.load("width='20' height='20' viewBox='0 0 10 10'",
			"<rect x='5' y='5' width='5' height='5' fill='#00ff00'/>");
		// A 40-pixel viewport over the 10-unit viewBox scales by 4, so the rect covers 20 to 40 on
		// each axis: (30,30) is inside and (15,15) is outside.
		img.setViewportWidth(40);
		img.setViewportHeight(40);
		int[] px = render(img, 40, 40);
		assertEquals(0x00ff00, px[30 * 40 + 30] & 0xffffff);
		assertNotEquals(0x00ff00, px[15 * 40 + 15] & 0xffffff);
	}

	@Test
	void halfTransparentBackgroundIsNotPaintedOpaque() throws Exception {
		TestMIDlet.start();
		SVGImage img = TestMIDlet.load("width='4' height='4'", "");
		Image target = Image.createImage(4, 4);
		target.getGraphics().setColor(0x00ff00);
		target.getGraphics().fillRect(0, 0, 4, 4);
		ScalableGraphicsImpl sg = new ScalableGraphicsImpl();
		// Half-alpha red is drawn over a target filled with opaque green.
		sg.setBackgroundColor(0x80ff0000);
		sg.bindTarget(target.getGraphics());
		sg.render(0, 0, img);
		sg.releaseTarget();
		int[] px = new int[1];
		target.getRGB(px, 0, 1, 1, 1, 1, 1);
		// An opaque red pixel would mean the background's alpha was ignored.
		assertNotEquals(0xffff0000, px[0]);
	}

	@Test
	void userRectsMapToNativeLikeTheViewport() throws Exception {
		TestMIDlet.start();
		Surface surface = HGContext.getInstance().getSurfaceManager().getGraphicsSurface(Image.createImage(40, 40).getGraphics());
		surface.setUserViewport(new Rectangle(10, 20, 8, 8));
		surface.bind();
		Rectangle viewport = new Rectangle(), rect = new Rectangle(10, 20, 8, 8);
		surface.getNativeViewport(viewport);
		surface.translateUserRectToNative(rect);
		surface.unbind();
		surface.unrefer();
		// Translating a rectangle equal to the user viewport must give the same native rectangle
		// that the surface reports for its viewport.
		assertEquals(viewport, rect);
	}

	@Test
	void renderNeedsABoundTarget() throws Exception {
		TestMIDlet.start();
		SVGImage img = TestMIDlet.load("width='4' height='4'", "");
		ScalableGraphics sg = ScalableGraphics.createInstance();
		sg.bindTarget(Image.createImage(4, 4).getGraphics());
		sg.releaseTarget();
		// Once the target is released, render and a second release are refused; binding anything
		// other than a Graphics is an argument error.
		assertThrows(IllegalStateException.class, () -> sg.render(0, 0, img));
		assertThrows(IllegalStateException.class, sg::releaseTarget);
		assertThrows(IllegalArgumentException.class, () -> sg.bindTarget("not a graphics"));
	}
}

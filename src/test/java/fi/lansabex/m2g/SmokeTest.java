package fi.lansabex.m2g;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.*;
import javax.microedition.m2g.*;
import org.w3c.dom.*;
import org.w3c.dom.svg.*;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class SmokeTest {
	@Test
	void load() throws Exception {
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='30'><rect id='r' x='1' y='2' width='10' height='5' fill='red'/></svg>";
		SVGImage img = (SVGImage) ScalableImage.createImage(new ByteArrayInputStream(svg.getBytes()), null);
		Document d = img.getDocument();
		SVGElement r = (SVGElement) d.getElementById("r");
		assertEquals("rect", r.getLocalName());
		assertEquals(10f, r.getFloatTrait("width"));
		r.setFloatTrait("width", 20);
		assertEquals(20f, r.getFloatTrait("width"));
		assertEquals(40, img.getViewportWidth());
	}

	@Test
	void render() throws Exception {
		TestMIDlet.start();
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='30'><rect x='10' y='5' width='10' height='5' fill='#ff0000'/></svg>";
		ScalableImage img = ScalableImage.createImage(new ByteArrayInputStream(svg.getBytes()), null);
		Image target = Image.createImage(40, 30);
		ScalableGraphics sg = ScalableGraphics.createInstance();
		sg.bindTarget(target.getGraphics());
		sg.render(0, 0, img);
		sg.releaseTarget();
		int[] px = new int[40 * 30];
		target.getRGB(px, 0, 40, 0, 0, 40, 30);
		assertEquals(0xff0000, px[7 * 40 + 15] & 0xffffff);
		assertNotEquals(0xff0000, px[2 * 40 + 2] & 0xffffff);
	}
}

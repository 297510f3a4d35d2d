/*
 * Drives dispatchMouseEvent, focusOn, activate and incrementTime on loaded images and checks what
 * listeners and traits see. The first test registers one listener for four event types on group g
 * and on rect b, and compares the exact order of events recorded. The second checks argument
 * errors. The third advances document time and reads animated trait values.
 */
package fi.lansabex.m2g;

import static fi.lansabex.m2g.TestMIDlet.load;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.events.EventListener;
import javax.microedition.m2g.SVGImage;
import org.w3c.dom.svg.*;

class EventTest {
	@Test
	void clickActivateAndFocusReachListeners() throws Exception {
		SVGImage img = load("width='50' height='50'",
			"<g id='g'><rect id='a' x='0' y='0' width='10' height='10'/></g><rect id='b' x='20' y='0' width='10' height='10'/>");
		Document d = img.getDocument();
		SVGElement g = (SVGElement) d.getElementById("g"), a = (SVGElement) d.getElementById("a"),
			b = (SVGElement) d.getElementById("b");
		List<String> seen = new ArrayList<>();
		// A listener that edits the document must not see the events still being dispatched again.
		EventListener l = e -> {
			seen.add(e.getType() + " " + ((SVGElement) e.getCurrentTarget()).getId());
			((SVGElement) e.getCurrentTarget()).setTrait("fill", "red");
		};
		for (String type : new String[] { "click", "DOMActivate", "DOMFocusIn", "DOMFocusOut" }) {
			g.addEventListener(type, l, false);
			b.addEventListener(type, l, false);
		}
		// The point (5,5) hits a inside g, so g's listener fires with g as current target; (40,40)
		// hits nothing and records no entry.
		img.dispatchMouseEvent("click", 5, 5);
		img.dispatchMouseEvent("click", 40, 40);
		// Focusing a fires DOMFocusIn at g and activate fires DOMActivate there; moving focus to b
		// then fires DOMFocusOut at g before DOMFocusIn at b.
		img.focusOn(a);
		img.activate();
		img.focusOn(b);
		b.removeEventListener("click", l, false);
		// The point (25,5) hits b, but b's click listener was removed, so nothing is recorded.
		img.dispatchMouseEvent("click", 25, 5);
		assertEquals(List.of("click g", "DOMFocusIn g", "DOMActivate g", "DOMFocusOut g", "DOMFocusIn b"), seen);
	}

	@Test
	void eventArgumentsAreChecked() throws Exception {
		SVGImage img = load("", "<rect id='r'/>");
		SVGElement r = (SVGElement) img.getDocument().getElementById("r");
		SVGElement other = (SVGElement) load("", "<rect id='o'/>").getDocument().getElementById("o");
		assertThrows(NullPointerException.class, () -> img.dispatchMouseEvent(null, 1, 1));
		// Negative coordinates are refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> img.dispatchMouseEvent("click", -1, 1));
		assertEquals(DOMException.NOT_SUPPORTED_ERR,
			assertThrows(DOMException.class, () -> img.dispatchMouseEvent("mousedown", 1, 1)).code);
		assertEquals(DOMException.WRONG_DOCUMENT_ERR, assertThrows(DOMException.class, () -> img.focusOn(other)).code);
		// Capture-phase registration, with useCapture true, is not supported.
		assertEquals(DOMException.NOT_SUPPORTED_ERR,
			assertThrows(DOMException.class, () -> r.addEventListener("click", e -> {}, true)).code);
	}

	@Test
	void timeMovesAnimations() throws Exception {
		SVGImage img = load("",
			"<rect id='r' width='10'><animate id='a' attributeName='width' from='0' to='100' begin='indefinite' dur='10s'/></rect>"
			+ "<set attributeName='x' xlink:href='#r' to='7' begin='1s' dur='1s'/>");
		SVGElement r = (SVGElement) img.getDocument().getElementById("r");
		SVGAnimationElement a = (SVGAnimationElement) img.getDocument().getElementById("a");
		// At 1.5 s the set on x is active (it begins at 1 s and lasts 1 s), while the animate has
		// an indefinite begin and leaves width at its base 10.
		img.incrementTime(1.5f);
		assertEquals(10f, r.getFloatTrait("width"));
		assertEquals(7f, r.getFloatTrait("x"));
		a.beginElementAt(0);
		// Begun at 1.5 s and run for 5 of its 10 seconds from 0 to 100, the width is 50; the set
		// ended at 2 s, so x falls back to 0.
		img.incrementTime(5);
		assertEquals(50f, r.getFloatTrait("width"));
		assertEquals(0f, r.getFloatTrait("x"));
		// Ending the animation one second later stops it, and width returns to its base 10.
		a.endElementAt(1);
		img.incrementTime(2);
		assertEquals(10f, r.getFloatTrait("width"));
		assertThrows(IllegalArgumentException.class, () -> img.incrementTime(-1));
	}
}

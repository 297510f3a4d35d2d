/*
 * Holds a colour as one packed ARGB int and reads red, green and blue back from bits 16 to 23, 8
 * to 15 and 0 to 7.
 */
package fi.lansabex.m2g;

import org.w3c.dom.svg.SVGRGBColor;

final class SVGRGBColorImpl implements SVGRGBColor {
	
	SVGRGBColorImpl(int argb) {
		m_argb = argb;
	}

	static int getARGB(SVGRGBColor rgbColor) {
		if (rgbColor instanceof SVGRGBColorImpl) {
			return ((SVGRGBColorImpl)rgbColor).m_argb;
		}
		else if (rgbColor == null) {
			return 0;
		}
		
		// Alpha is forced to 0xFF and each channel is masked to 8 bits. For example, red 300 keeps
		// 300 & 0xFF = 44. A null colour gives 0.
		return 0xFF000000 | ((rgbColor.getRed() & 0xFF) << 16 | (rgbColor.getGreen() & 0xFF) << 8 | rgbColor.getBlue() & 0xFF);
	}

		
	public int getRed() {
		return (m_argb >> 16) & 0xFF;
	}

	public int getGreen() {
		return (m_argb >> 8) & 0xFF;
	}

	public int getBlue() {
		return m_argb & 0xFF;
	}

	private int m_argb;
}

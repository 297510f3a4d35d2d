package fi.lansabex.m2g;

import javax.microedition.m2g.SVGEventListener;

/**
 * Allows applications to define a component that can be used for
 * animating an SVG image.
 */
public interface AnimatorComponent {

    /**
     * Initializes the component.
     *
     * @param id Identifies the component instance.
     */
    void init(String id);

    /**
     * Sets the image to be animated.
     *
     * @param svgImage The image to be animated
     */
    void setSVGImage(SVGImageImpl svgImage);

    /**
     * Sets the event listener of the component.
     *
     * @param svgEventListener The new event listener
     */
    void setSVGEventListener(SVGEventListener svgEventListener);

    /**
     * Requests a repaint of the component.
     */
    void repaintImage();
}

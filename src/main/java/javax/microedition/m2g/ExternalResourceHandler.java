/*
 * Asked for each external resource an image refers to; answers with image.requestCompleted.
 */
package javax.microedition.m2g;

public interface ExternalResourceHandler {
  void requestResource(ScalableImage image, String uri);
}

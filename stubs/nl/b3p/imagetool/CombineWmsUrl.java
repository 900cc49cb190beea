/*
 * Stand-in for a WMS layer of the image-combining tool: a complete GetMap url whose
 * width, height and bbox are set to those of the combined image when fetched.
 */
package nl.b3p.imagetool;

public class CombineWmsUrl extends CombineImageUrl {
}

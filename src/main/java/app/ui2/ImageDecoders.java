/*
 * Static helpers that configure an ImageDecoder, choosing software or hardware bitmap memory or
 * the low-RAM memory size policy.
 */
package app.ui2;

import android.graphics.ImageDecoder;

public abstract class ImageDecoders {

  public static void setSoftwareAllocator(ImageDecoder decoder) {
    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
  }

  public static void setSoftwarePolicy(ImageDecoder decoder) {
    // Despite its name, this sets the memory size policy, not the allocator.
    decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
  }
  
  /** Only casts; anything that is not an ImageDecoder.Source throws ClassCastException. */
  public static void castSource(Object source) {
    ImageDecoder.Source imageSource = (ImageDecoder.Source) source;
  }
  
  public static void setHardwareAllocator(ImageDecoder decoder) {
    decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
  }
}

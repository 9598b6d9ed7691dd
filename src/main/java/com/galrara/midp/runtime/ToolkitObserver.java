/* Told when the UI toolkit that it observes is destroyed. */
package com.galrara.midp.runtime;

public interface ToolkitObserver {
  void destroyNotify();
}

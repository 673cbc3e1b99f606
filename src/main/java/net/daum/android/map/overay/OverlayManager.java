/*
 * Singleton registry that adds and removes overlays through the native overlay manager and keeps a
 * map from native index to Overlay. Every add and remove runs as a task on MapTaskManager, so the
 * map and the overlay ids change only when those tasks run. getView reads the map directly on the
 * caller's thread, so it returns null for an overlay whose add task has not run yet.
 */
package net.daum.android.map.overay;

import java.util.HashMap;
import java.util.Iterator;

import net.daum.android.map.MapEngineManager;
import net.daum.mf.map.n.api.internal.NativeOverayManager;
import net.daum.mf.map.n.api.internal.NativeOverlay;
import net.daum.mf.map.task.MapTaskManager;

public final class OverlayManager {
  private static final OverlayManager _instance = new OverlayManager();

  public static OverlayManager getInstance() {
    return _instance;
  }

  private NativeOverayManager _nativeInstance = new NativeOverayManager();

  /**
   * Keyed by the index the native manager returned; a repeated index replaces the earlier entry.
   */
  private HashMap<Integer, Overlay> mapViewOverayList = new HashMap<Integer, Overlay>();

  private OverlayManager() {

  }

  public void addDynamicOverlay(final Overlay marker) {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        // The native manager chooses the index, which is written back into the overlay so later
        // removes and Overlay's native calls use it.
        int index = _nativeInstance.addDynamicOverlay(new NativeOverlay(marker));
        marker.setId(index);

        mapViewOverayList.put(index, marker);
      }
    };

    MapTaskManager.getInstance().queueTask(r, MapEngineManager.getInstance().getStopGlSwap());
  }

  public void removeView(final Overlay marker) {
    // Reads the id when the queued task runs, after any add task queued before it.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        int index = marker.getId();
        _nativeInstance.removeView(index);

        mapViewOverayList.remove(index);
      }
    };

    MapTaskManager.getInstance().queueTask(r, MapEngineManager.getInstance().getStopGlSwap());
  }

  /**
   * Removes by raw index, for callers that kept the id instead of the Overlay.
   */
  public void removeView(final int index) {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        _nativeInstance.removeView(index);

        mapViewOverayList.remove(index);
      }
    };

    MapTaskManager.getInstance().queueTask(r, MapEngineManager.getInstance().getStopGlSwap());

  }

  public void removieAllViews() {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        // Each registered index is removed natively first, and the map is cleared only after the
        // loop, so the map is not changed while it is being iterated.
        Iterator<Integer> i = mapViewOverayList.keySet().iterator();
        while (i.hasNext()) {
          int index = i.next();
          _nativeInstance.removeView(index);
        }
        mapViewOverayList.clear();
      }
    };

    MapTaskManager.getInstance().queueTask(r, MapEngineManager.getInstance().getStopGlSwap());
  }

  /**
   * Returns null when no overlay is registered under the id.
   */
  public Overlay getView(int id) {
    return mapViewOverayList.get(id);
  }
}

package milaro.app.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChangeSupport {

  /**
   * Firing iterates over a snapshot, so listeners may be added or removed meanwhile, also from
   * another thread or by a listener itself.
   */
  private List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
  
  /**
   * Null is rejected here, so fireStateChanged never meets a null listener.
   */
  public synchronized void addChangeListener(ChangeListener listener) {
    if ( listener == null ) {
      throw new NullPointerException("listener");
    }
      listeners.add(listener);
  }
  
  public synchronized void removeChangeListener(ChangeListener listener) {
    if ( listener == null ) {
      throw new NullPointerException("listener");
    }
    listeners.remove(listener);
  }
  
  /**
   * Every listener receives the same event, in the order the listeners were added.
   */
  public void fireStateChanged(Object source) {
    ChangeEvent changeEvent = new ChangeEvent(source);
    for ( ChangeListener listener : listeners ) {
      listener.stateChanged(changeEvent);
    }
  }

}

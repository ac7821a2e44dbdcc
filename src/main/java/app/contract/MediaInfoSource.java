/*
 * Contract for a title, a subtitle and observer registration; Observer declares no methods.
 */
package app.contract;

import f5.i_2;

public interface MediaInfoSource {
  void addListener(MediaInfoSource.Observer observer);

  i_2<String> getTitle();

  String getSubtitle();

  public static interface Observer {
  }
}

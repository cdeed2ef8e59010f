/*
 * Callback interface that receives either a status code with a message, or the loaded
 * DirectoryField list.
 */
package com.evrizo.mobile.android;

import java.util.ArrayList;

public interface DirectoryListener {

  void onStatus(int status, String message);
  void onDirectoryLoaded(ArrayList<DirectoryField> fields);

}

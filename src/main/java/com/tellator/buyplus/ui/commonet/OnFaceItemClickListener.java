/*
 * Receives the clicked grid item along with the FaceBean it shows.
 */
package com.tellator.buyplus.ui.commonet;

import android.view.View;
import android.widget.AdapterView;

public interface OnFaceItemClickListener {
  public void onFaceItemClick(AdapterView<?> parent, View view, int position, FaceBean faceBean);
}

// Stand-in for com.ogh.library (a private library, not served): receives the photo that
// TakePhotoDialog produced, as a File and as its absolute path.
package com.ogh.library.photos;

import java.io.File;

public interface OnPhotoResultListener {

    void onPhotoResult(File file, String path);
}

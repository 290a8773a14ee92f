// Stand-in for EasyImage (pl.aprilapps.easyphotopicker) written from the app's calls.
package pl.aprilapps.easyphotopicker;

public enum MediaSource { CAMERA_IMAGE, GALLERY, DOCUMENTS }

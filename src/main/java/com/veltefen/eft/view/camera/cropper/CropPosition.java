/*
 * Enumerates four corner positions, each pairing top or bottom with left or right.
 */
package com.veltefen.eft.view.camera.cropper;

public enum   CropPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}

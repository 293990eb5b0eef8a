/*
 * On desktop the scanner draws only an empty Box with the given modifier, and the camera
 * permission object is remembered across recompositions.
 */
package chat.noko.ui.platform

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun QrScannerView(modifier: Modifier, onResult: (String) -> Unit) {
    Box(modifier)
}

@Composable
fun rememberCameraPermission(): CameraPermission = remember { CameraPermission() }

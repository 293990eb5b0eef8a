package chat.noko.ui.platform

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Desktop has no camera scanner: this draws an empty box of the given modifier and never calls
 * onResult.
 */
@Composable
actual fun QrScannerView(modifier: Modifier, onResult: (String) -> Unit) {
    Box(modifier)
}

@Composable
actual fun rememberCameraPermission(): CameraPermission = remember { CameraPermission() }

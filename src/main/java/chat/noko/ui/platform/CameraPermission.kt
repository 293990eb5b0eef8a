package chat.noko.ui.platform

/** Desktop has no camera scanner, so there is no permission to ask for. */
class CameraPermission
